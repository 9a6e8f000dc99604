// Stand-in for Minecraft's HopperBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The 5 slots of a hopper. */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
	public HopperBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.HOPPER, pos, state, 5);
	}
}
