// Stand-in for Minecraft's LightChunk (the game cannot be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** A chunk as the light engine reads it. */
public interface LightChunk extends BlockGetter {
}
