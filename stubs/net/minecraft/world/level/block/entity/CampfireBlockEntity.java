// Stand-in for Minecraft's CampfireBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a campfire (cooking items and times); its saved data is kept as loaded. */
public class CampfireBlockEntity extends KeptDataBlockEntity {
	public CampfireBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.CAMPFIRE, pos, state);
	}
}
