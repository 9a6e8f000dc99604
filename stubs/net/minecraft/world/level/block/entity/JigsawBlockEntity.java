// Stand-in for Minecraft's JigsawBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a jigsaw block (pool, target, name); its saved data is kept as loaded. */
public class JigsawBlockEntity extends KeptDataBlockEntity {
	public JigsawBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.JIGSAW, pos, state);
	}
}
