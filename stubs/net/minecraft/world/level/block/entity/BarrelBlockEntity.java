// Stand-in for Minecraft's BarrelBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The 27 slots of a barrel. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
	public BarrelBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BARREL, pos, state, 27);
	}
}
