// Stand-in for Minecraft's CommandBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a command block (command, options); its saved data is kept as loaded. */
public class CommandBlockEntity extends KeptDataBlockEntity {
	public CommandBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.COMMAND_BLOCK, pos, state);
	}
}
