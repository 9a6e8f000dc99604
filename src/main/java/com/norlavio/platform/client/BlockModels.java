package com.norlavio.platform.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tesselates block models into a vertex consumer, keeping only the quads whose cull face is in the
 * allowed face mask (quads without a cull face are always kept).
 */
public final class BlockModels {

	private final net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer renderer;
	private final QuadEmitter emitter;

	// Set per call before the emitter's consumer flushes each quad into them.
	private VertexConsumer out;
	private int faces;

	public BlockModels() {
		Minecraft minecraft = Minecraft.getInstance();

		// The ambient occlusion option is read once here, so later changes to that setting do not
		// reach this renderer.
		this.renderer = Renderer.get()
			.altModelBlockRenderer(minecraft.options.ambientOcclusion().get(), false, minecraft.getBlockColors());

		this.emitter = Renderer.get().quadEmitter((quad) -> {
			Direction face = quad.cullFace();

			// Bit i of faces stands for the Direction with ordinal i; for example, keeping only UP
			// (ordinal 1) needs mask 2. Quads without a cull face always pass.
			if (face == null || (this.faces & (1 << face.ordinal())) != 0) {
				quad.buffer(OverlayTexture.NO_OVERLAY, this.out);
			}
		});
	}

	public void tesselate(VertexConsumer out, float originX, float originY, float originZ, BlockAndTintGetter view,
		BlockPos pos, BlockState state, int faces) {
		// Both fields must be set before tesselating, because the emitter callback reads them for
		// every quad.
		this.out = out;
		this.faces = faces;

		BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);

		// The seed comes from the position, so random model variants stay the same for one block.
		this.renderer.tesselateBlock(this.emitter, originX, originY, originZ, view, pos, state, model, state.getSeed(pos));
	}
}
