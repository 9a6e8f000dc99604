// Stand-in for Minecraft's ShulkerBoxBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The 27 slots of a shulker box. */
public class ShulkerBoxBlockEntity extends RandomizableContainerBlockEntity {
	public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.SHULKER_BOX, pos, state, 27);
	}
}
