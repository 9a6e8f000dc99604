// Stand-in for Minecraft's FallingBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Blocks that fall when nothing holds them up: sand, gravel, concrete powder. */
public class FallingBlock extends Block {
	public FallingBlock(Properties properties) {
		super(properties);
	}

	/** Whether a falling block would fall into the given state: air, fluid or replaceable. */
	public static boolean isFree(BlockState state) {
		// Fire does not count as free here, unlike Minecraft, where a falling block drops into
		// fire.
		return state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced();
	}
}
