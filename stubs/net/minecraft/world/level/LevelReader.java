// Stand-in for Minecraft's LevelReader (the game cannot be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level: its blocks, chunks, registries and border. */
public interface LevelReader extends BlockGetter {
    /** The chunk, loading it when needed. */
    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The y above the highest block the heightmap counts in the column. */
    int getHeight(Heightmap.Types type, int x, int z);

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    WorldBorder getWorldBorder();
}
