// Stand-in for Minecraft's DecoratedPotBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a decorated pot (sherds, item); its saved data is kept as loaded. */
public class DecoratedPotBlockEntity extends KeptDataBlockEntity {
	public DecoratedPotBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.DECORATED_POT, pos, state);
	}
}
