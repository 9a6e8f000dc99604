package com.norlavio.vlib.fabric.client;

import com.norlavio.vlib.client.WorldFrame;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * The one Fabric class that names the world-render event; it hands each frame after the
 * translucent pass to the listener.
 */
final class VersionBridge {

    private VersionBridge() {
    }

    static void renderWorld(Consumer<WorldFrame> listener) {
        // Each call adds another listener, and every frame passes it a fresh WorldFrame.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> listener.accept(
                new WorldFrame(context.matrixStack(), context.camera(),
                        context.tickCounter().method_60637(false))));
    }
}
