// Stand-in for Minecraft's BellBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a bell; its saved data is kept as loaded. */
public class BellBlockEntity extends KeptDataBlockEntity {
	public BellBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BELL, pos, state);
	}
}
