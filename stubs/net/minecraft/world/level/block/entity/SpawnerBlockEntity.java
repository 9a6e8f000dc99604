// Stand-in for Minecraft's SpawnerBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a mob spawner (spawn data, delays, ranges); its saved data is kept as loaded. */
public class SpawnerBlockEntity extends KeptDataBlockEntity {
	public SpawnerBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.MOB_SPAWNER, pos, state);
	}
}
