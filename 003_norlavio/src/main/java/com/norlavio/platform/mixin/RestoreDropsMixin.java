/*
 * Refuses item and experience entities that are added to a server world while BlockAccess reports
 * that this world suppresses drops.
 */
package com.norlavio.platform.mixin;

import com.norlavio.platform.BlockAccess;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
abstract class RestoreDropsMixin {
    // Item and experience entities are refused while the world suppresses drops.
    @Inject(method = "method_14175", at = @At("HEAD"), cancellable = true)
    private void norlavio$noDuplicateDrops(class_1297 entity, CallbackInfoReturnable<Boolean> callback) {
        // Setting a return value at the head cancels the original method with false. Other entity
        // types, and worlds without suppression, pass through unchanged.
        if ((entity instanceof class_1542 || entity instanceof class_1303)
                && BlockAccess.suppressDrops((class_3218) (Object) this)) {
            callback.setReturnValue(false);
        }
    }
}
