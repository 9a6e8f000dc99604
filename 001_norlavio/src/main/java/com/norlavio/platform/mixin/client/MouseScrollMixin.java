package com.norlavio.platform.mixin.client;

import com.norlavio.neoforge.client.ClientBridge;
import com.norlavio.platform.client.FabricClientRegistration;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers wheel scrolls in the game window, with no screen or overlay open, to the registered scroll
 * handlers before vanilla handles them. The discrete-scroll sign folds in before the sensitivity
 * multiply. A canceled offer swallows the scroll.
 */
@Mixin(class_312.class)
abstract class MouseScrollMixin {

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void norlavio$scroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        if (window != ClientBridge.windowHandle(client)
                || ClientBridge.screen(client) != null || ClientBridge.overlay(client) != null) {
            return;
        }
        double offset = client.field_1690.method_42439().method_41753()
                ? Math.signum(vertical) : vertical;
        double delta = offset * (double) client.field_1690.method_41806().method_41753();
        if (FabricClientRegistration.onScroll(delta)) {
            callback.cancel();
        }
    }
}
