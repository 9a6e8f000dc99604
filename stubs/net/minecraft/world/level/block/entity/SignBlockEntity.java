// Stand-in for Minecraft's SignBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a sign or hanging sign (front and back text, waxed); its saved data is kept as loaded. */
public class SignBlockEntity extends KeptDataBlockEntity {
	public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}
}
