/*
 * Intercepts scroll input at the start of class_312's method_1598 and passes only the vertical
 * amount, adjusted by two client options, to FabricClientRegistration.onScroll; a true result
 * cancels the original handling.
 */
package com.norlavio.platform.mixin.client;

import com.norlavio.platform.client.FabricClientRegistration;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
abstract class MouseScrollMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void norlavio$scroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        class_310 client = class_310.method_1551();

        // Only handle scrolling in the game window while no screen or overlay is open
        if (window != client.method_22683().method_4490()
                || client.field_1755 != null
                || client.method_18506() != null) {
            // Returning without cancelling leaves the original method to run unchanged.
            return;
        }

        // Apply the discrete scrolling and scroll sensitivity options
        double delta = vertical;
        if (client.field_1690.method_42439().method_41753()) {
            // Signum keeps only the direction, so 2.5 becomes 1.0 and -0.3 becomes -1.0; the
            // horizontal argument is never used.
            delta = Math.signum(vertical);
        }

        // Sensitivity is multiplied in after the signum step, so a discrete step with sensitivity
        // 0.5 becomes 0.5.
        delta *= client.field_1690.method_41806().method_41753();
        if (FabricClientRegistration.onScroll(delta)) {
            callback.cancel();
        }
    }
}
