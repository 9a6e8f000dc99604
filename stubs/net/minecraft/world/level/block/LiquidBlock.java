// Stand-in for Minecraft's LiquidBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Water or lava as a block: level 0 is a source, 1 to 7 flow, 8 and up fall. */
public class LiquidBlock extends Block {
	public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
	private final Fluid fluid;

	public LiquidBlock(Fluid fluid, Properties properties) {
		super(properties.noCollision().replaceable());
		this.fluid = fluid;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
		builder.add(LEVEL);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		int level = state.getValue(LEVEL);
		return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}
}
