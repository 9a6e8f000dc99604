// Stand-in for Minecraft's EnchantingTableBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of an enchanting table (name); its saved data is kept as loaded. */
public class EnchantingTableBlockEntity extends KeptDataBlockEntity {
	public EnchantingTableBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.ENCHANTING_TABLE, pos, state);
	}
}
