package com.norlavio.vlib.fabric.client;

import com.norlavio.vlib.client.WorldFrame;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_310;

final class VersionBridge {
    private VersionBridge() {
    }

    @SuppressWarnings("deprecation")
    static void renderWorld(Consumer<WorldFrame> renderer) {
        WorldRenderEvents.END_MAIN.register(context -> {
            class_310 client = class_310.method_1551();
            renderer.accept(new WorldFrame(context.matrices(), client.field_1773.method_19418(), client.method_61966().method_60637(false)));
        });
    }
}
