// Stand-in for Fabric API's BlockApiLookup (Fabric API cannot be had here).
package net.fabricmc.fabric.api.lookup.v1.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Finds an API (such as an item storage) offered by the block at a position. */
@FunctionalInterface
public interface BlockApiLookup<A, C> {

    /** The API of the block at {@code pos} for {@code context}, or null if it offers none. */
    A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
}
