// Stand-in for Minecraft's DispenserBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The 9 slots of a dispenser or dropper. */
public class DispenserBlockEntity extends RandomizableContainerBlockEntity {
	public DispenserBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state, 9);
	}
}
