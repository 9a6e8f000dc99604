// Stand-in for Minecraft's BedBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a bed; its saved data is kept as loaded. */
public class BedBlockEntity extends KeptDataBlockEntity {
	public BedBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BED, pos, state);
	}
}
