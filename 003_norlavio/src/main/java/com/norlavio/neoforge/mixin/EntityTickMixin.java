/*
 * Skips the server level's method_18762 for any entity that EntityWorld.held reports, cancelling
 * at the head so none of its body runs.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.EntityWorld;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
abstract class EntityTickMixin {
    @Inject(method = "method_18762", at = @At("HEAD"), cancellable = true)
    private void norlavio$hold(class_1297 entity, CallbackInfo callback) {
        if (EntityWorld.held(entity)) callback.cancel();
    }
}
