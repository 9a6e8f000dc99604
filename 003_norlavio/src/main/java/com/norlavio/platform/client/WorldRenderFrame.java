/*
 * Immutable bundle of one world render pass's camera, frustum, pose stack and matrices, handed to
 * world render listeners.
 */
package com.norlavio.platform.client;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;

import org.joml.Matrix4f;

public record WorldRenderFrame(class_4184 getCamera, class_4604 getFrustum, class_4587 getPoseStack,
                               Matrix4f getModelViewMatrix, Matrix4f getProjectionMatrix) {
}
