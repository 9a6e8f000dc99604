// Stand-in for Minecraft's BannerBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a banner (patterns, name); its saved data is kept as loaded. */
public class BannerBlockEntity extends KeptDataBlockEntity {
	public BannerBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BANNER, pos, state);
	}
}
