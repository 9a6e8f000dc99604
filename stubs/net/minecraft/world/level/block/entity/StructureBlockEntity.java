// Stand-in for Minecraft's StructureBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a structure block (name, mode, bounds); its saved data is kept as loaded. */
public class StructureBlockEntity extends KeptDataBlockEntity {
	public StructureBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.STRUCTURE_BLOCK, pos, state);
	}
}
