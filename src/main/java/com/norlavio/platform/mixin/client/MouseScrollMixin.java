package com.norlavio.platform.mixin.client;

import com.norlavio.neoforge.client.ClientBridge;
import com.norlavio.platform.client.FabricClientRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Offers wheel scrolls in the game window, with no screen or overlay open, to the registered scroll
 * handlers before vanilla handles them. The discrete-scroll sign folds in before the sensitivity
 * multiply. A canceled offer swallows the scroll.
 */
@Mixin(MouseHandler.class)
abstract class MouseScrollMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void norlavio$scroll(long window, double horizontal, double vertical, CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        // Scrolls in other windows, or with a screen or overlay up, are left to vanilla.
        if (window != ClientBridge.windowHandle(client)
                || ClientBridge.screen(client) != null || ClientBridge.overlay(client) != null) {
            return;
        }
        // Discrete mode keeps only the direction. With sensitivity 0.5, vertical 3.0 gives 0.5, or
        // 1.5 when not discrete.
        double offset = client.options.discreteMouseScroll().get()
                ? Math.signum(vertical) : vertical;
        double delta = offset * (double) client.options.mouseWheelSensitivity().get();
        if (FabricClientRegistration.onScroll(delta)) {
            callback.cancel();
        }
    }
}
