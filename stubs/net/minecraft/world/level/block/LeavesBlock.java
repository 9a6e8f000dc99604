// Stand-in for Minecraft's LeavesBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Distance is never recomputed from nearby logs and leaves never decay here, unlike the game.
 */
public class LeavesBlock extends Block {
	public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
	public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	public LeavesBlock(Properties properties) {
		super(properties.noOcclusion());
		registerDefaultState(defaultBlockState().setValue(DISTANCE, 7));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
		builder.add(DISTANCE, PERSISTENT, WATERLOGGED);
	}
}
