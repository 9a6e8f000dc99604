package com.norlavio.vlib.client;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

/** A world-render frame's inputs: the pose stack, the camera, and the frame's partial tick. */
public record WorldFrame(class_4587 poseStack, class_4184 camera, float partialTick) {
}
