// Stand-in for Minecraft's Fluid (the game cannot be had here).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid: empty, a still (source) fluid that knows its flowing kind and bucket, or a flowing fluid. */
public class Fluid {
	private final Fluid flowing;
	private final boolean empty;
	private final Supplier<Item> bucket;

	Fluid(Fluid flowing, boolean empty, Supplier<Item> bucket) {
		this.flowing = flowing;
		this.empty = empty;
		this.bucket = bucket;
	}

	/** The bucket holding this fluid, or air when it cannot be held. */
	public Item getBucket() {
		return bucket.get();
	}

	public FluidState defaultFluidState() {
		return new FluidState(this, empty ? 0 : 8, false);
	}

	public FluidState getSource(boolean falling) {
		// On a flowing kind this stays flowing; Minecraft gives the still kind's source.
		return new FluidState(this, 8, falling);
	}

	public FluidState getFlowing(int amount, boolean falling) {
		return new FluidState(flowing, amount, falling);
	}

	/** A scheduled fluid tick; fluids do not spread here. */
	protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState fluidState) {
	}

	boolean isSourceKind() {
		return flowing != null;
	}

	boolean isEmptyKind() {
		return empty;
	}
}
