// Stand-in for Minecraft's ChunkAccess (the game cannot be had here).
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16 by 16 column of blocks with its block entities. */
public abstract class ChunkAccess implements LightChunk {
    public abstract ChunkPos getPos();

    /** Sets a block; returns the state it replaced, or null when it was already there. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    /** The block entities of this chunk, by position. */
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();

    /** The y of the highest block the heightmap counts at local x, z; below the chunk when none. */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
