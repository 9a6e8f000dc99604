// Stand-in for Minecraft's BrewingStandBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The three bottle slots, the ingredient and the fuel of a brewing stand; brewing is not run here. */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
	public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BREWING_STAND, pos, state, 5);
	}
}
