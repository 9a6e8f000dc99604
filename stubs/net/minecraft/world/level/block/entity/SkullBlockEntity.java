// Stand-in for Minecraft's SkullBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a mob head (profile, note block sound, name); its saved data is kept as loaded. */
public class SkullBlockEntity extends KeptDataBlockEntity {
	public SkullBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.SKULL, pos, state);
	}
}
