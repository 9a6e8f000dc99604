/*
 * Runs FabricClientRegistration.onUse at the start of class_310's method_1583 and cancels that
 * method when the call returns true.
 */
package com.norlavio.platform.mixin.client;

import com.norlavio.platform.client.FabricClientRegistration;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
abstract class UseItemMixin {
    // Lets the world tool consume the use action before vanilla handles it
    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void norlavio$worldTool(CallbackInfo callback) {
        if (FabricClientRegistration.onUse()) {
            // A false result lets method_1583 run normally.
            callback.cancel();
        }
    }
}
