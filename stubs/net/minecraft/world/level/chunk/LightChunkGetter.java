// Stand-in for Minecraft's LightChunkGetter (the game cannot be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** Where a light engine finds chunks. */
public interface LightChunkGetter {
    /** The loaded chunk, or null. */
    LightChunk getChunkForLighting(int x, int z);

    BlockGetter getLevel();
}
