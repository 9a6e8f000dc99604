/*
 * Cancels class_1297.method_32875 before it runs on an entity while EntityGraphs.assembling()
 * holds and EntityMetadata.added reports false for that entity; otherwise the method runs
 * unchanged.
 */
package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.platform.EntityMetadata;

import net.minecraft.class_1297;
import net.minecraft.class_5712;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
abstract class DetachedMountMixin {
    @Inject(method = "method_32875(Lnet/minecraft/class_5712;Lnet/minecraft/class_1297;)V", at = @At("HEAD"), cancellable = true)
    private void norlavio$detachedMount(class_5712 event, class_1297 source, CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a subtype of the target
        // at compile time.
        if (EntityGraphs.assembling() && !EntityMetadata.added((class_1297) (Object) this)) callback.cancel();
    }
}
