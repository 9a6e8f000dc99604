// Stand-in for Minecraft's ChestBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The 27 slots of a chest or trapped chest. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {
	public ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state, 27);
	}
}
