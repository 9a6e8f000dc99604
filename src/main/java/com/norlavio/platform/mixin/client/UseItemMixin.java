package com.norlavio.platform.mixin.client;

import com.norlavio.platform.client.FabricClientRegistration;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fabric click dispatch.
 *
 * <p>At the head of {@code startUseItem}, before vanilla's use flow, the world
 * tool gets the click first; when it takes the click, vanilla's item use is
 * cancelled.
 */
@Mixin(Minecraft.class)
abstract class UseItemMixin {

    /**
     * Without cancellable = true, Mixin rejects callback.cancel(), so the tool could never
     * suppress vanilla use.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void norlavio$worldTool(CallbackInfo callback) {
        if (FabricClientRegistration.onUse()) {
            // This returns from startUseItem at once, so vanilla's item use skips this click.
            callback.cancel();
        }
    }
}
