// Stand-in for Minecraft's BeaconBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a beacon (effects, name, lock); its saved data is kept as loaded. */
public class BeaconBlockEntity extends KeptDataBlockEntity {
	public BeaconBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.BEACON, pos, state);
	}
}
