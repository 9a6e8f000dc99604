package com.norlavio.vlib.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

/**
 * One world-space render pass: the matrices, the camera and the partial tick.
 */
public record WorldFrame(PoseStack poseStack, Camera camera, float partialTick) {}
