// Stand-in for Minecraft's EnderChestBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of an ender chest (the contents live with each player); its saved data is kept as loaded. */
public class EnderChestBlockEntity extends KeptDataBlockEntity {
	public EnderChestBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.ENDER_CHEST, pos, state);
	}
}
