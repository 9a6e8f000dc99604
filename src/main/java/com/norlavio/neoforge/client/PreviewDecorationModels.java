/*
 * Decides whether a preview block entity can be drawn and passes the drawing to PreviewFeatures
 * unchanged.
 */
package com.norlavio.neoforge.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

final class PreviewDecorationModels {
	/**
	 * Returns true when a block entity renderer exists or the block renders as a regular model,
	 * and false for any other render shape.
	 */
	boolean supported(BlockEntity entity) {
		return PreviewFeatures.hasRenderer(entity)
				|| entity.getBlockState().getRenderShape() == RenderShape.MODEL;
	}

	void submit(
			PreviewFeatures features,
			BlockEntity entity,
			double x,
			double y,
			double z,
			Vec3 camera,
			CameraRenderState cameraState,
			float partialTick
	) {
		features.blockEntity(entity, x, y, z, camera, cameraState, partialTick);
	}
}
