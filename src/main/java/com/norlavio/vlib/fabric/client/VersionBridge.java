/*
 * Each frame, after the main level pass, hands the consumer a WorldFrame built from the render
 * context's pose stack, the main camera and the partial tick.
 */
package com.norlavio.vlib.fabric.client;

import com.norlavio.vlib.client.WorldFrame;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

final class VersionBridge {
    private VersionBridge() {
    }

    static void renderWorld(Consumer<WorldFrame> renderer) {
        // Every call registers another listener, so calling it twice runs the renderer twice per
        // frame.
        LevelRenderEvents.END_MAIN.register(context -> {
            Minecraft client = Minecraft.getInstance();
            renderer.accept(new WorldFrame(context.poseStack(), client.gameRenderer.mainCamera(), client.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    }
}
