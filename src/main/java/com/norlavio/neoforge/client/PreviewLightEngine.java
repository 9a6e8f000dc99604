/*
 * Builds a light engine over a BlockGetter whose chunk getter returns null for every chunk and
 * hands back that getter as the level; getRawBrightness answers 15 for every position and
 * darkness.
 */
package com.norlavio.neoforge.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

final class PreviewLightEngine extends LevelLightEngine {
	PreviewLightEngine(BlockGetter blocks) {
		super(new LightChunkGetter() {
			@Override
			public LightChunk getChunkForLighting(int chunkX, int chunkZ) { return null; }

			@Override
			public BlockGetter getLevel() { return blocks; }
		}, false, false);
	}

	@Override
	public int getRawBrightness(BlockPos pos, int ambientDarkness) { return 15; }
}
