// Stand-in for Minecraft's FluidState (the game cannot be had here).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind with its amount (1 to 8, 8 for a source) and whether it falls. */
public record FluidState(Fluid type, int amount, boolean falling) {
	public Fluid getType() {
		return type;
	}

	public boolean isEmpty() {
		return type.isEmptyKind();
	}

	public boolean isSource() {
		return type.isSourceKind();
	}

	public void tick(ServerLevel level, BlockPos pos, BlockState blockState) {
		type.tick(level, pos, blockState, this);
	}
}
