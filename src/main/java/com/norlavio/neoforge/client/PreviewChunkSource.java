/*
 * Acts as a chunk source for a level with no loaded chunks. It only hands back the block getter
 * and light engine it was built with, reports zero chunks and does nothing on tick.
 */
package com.norlavio.neoforge.client;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

final class PreviewChunkSource extends ChunkSource {
	private final BlockGetter blocks;
	private final LevelLightEngine lights;

	PreviewChunkSource(BlockGetter blocks, LevelLightEngine lights) {
		this.blocks = blocks;
		this.lights = lights;
	}

	/**
	 * Gives null for every coordinate, status and requireChunk flag, so block reads have to go
	 * through getLevel and not through chunks.
	 */
	public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean requireChunk) {
		return null;
	}

	public String gatherStats() {
		return "detached schematic";
	}

	public int getLoadedChunksCount() {
		return 0;
	}

	public void tick(BooleanSupplier all, boolean save) {
	}

	public BlockGetter getLevel() {
		return blocks;
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return lights;
	}
}
