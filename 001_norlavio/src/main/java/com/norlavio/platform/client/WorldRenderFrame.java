package com.norlavio.platform.client;

import net.minecraft.class_243;
import net.minecraft.class_4184;
import net.minecraft.class_4604;

/** The camera, frustum and partial tick of one world-render frame. */
public record WorldRenderFrame(class_4184 camera, class_4604 frustum, float partialTick) {

    /** The camera's world position. */
    public class_243 cameraPosition() {
        // Read from the camera on every call; the record keeps no copy.
        return camera.method_19326();
    }
}
