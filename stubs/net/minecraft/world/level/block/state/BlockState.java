// Stand-in for Minecraft's BlockState (the game cannot be had here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState extends BlockBehaviour.BlockStateBase {
	BlockState(Block owner, StateDefinition definition, int index, Comparable<?>[] values) {
		super(owner, definition, index, values);
	}

	@Override
	protected BlockState asState() {
		return this;
	}
}
