// Stand-in for Minecraft's ChiseledBookShelfBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The six book slots of a chiseled bookshelf. */
public class ChiseledBookShelfBlockEntity extends BaseContainerBlockEntity {
	public ChiseledBookShelfBlockEntity(BlockPos pos, BlockState state) {
		super(BlockEntityType.CHISELED_BOOKSHELF, pos, state, 6);
	}
}
