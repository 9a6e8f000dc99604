// Stand-in for Minecraft's ChunkSource (the game cannot be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Hands out a level's chunks. */
public abstract class ChunkSource implements LightChunkGetter {
    /** The chunk, or null when it is not loaded and {@code requireChunk} is false. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean requireChunk);

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
    }

    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        return getChunkNow(x, z);
    }

    public abstract LevelLightEngine getLightEngine();

    @Override
    public abstract BlockGetter getLevel();
}
