// Stand-in for Minecraft's ChestBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chest or trapped chest; two chests side by side form one double chest, a LEFT and a RIGHT half. */
public class ChestBlock extends BaseEntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	public ChestBlock(Properties properties) {
		super(properties, RenderShape.INVISIBLE);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
		builder.add(FACING, TYPE, WATERLOGGED);
	}

	/** The side where the other half of a double chest stands. */
	public static Direction getConnectedDirection(BlockState state) {
		Direction facing = state.getValue(FACING);
		return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
	}

	/** A mirrored double chest swaps its halves. */
	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState mirrored = super.mirror(state, mirror);
		ChestType type = state.getValue(TYPE);
		if (mirror == Mirror.NONE || type == ChestType.SINGLE) return mirrored;
		return mirrored.setValue(TYPE, type == ChestType.LEFT ? ChestType.RIGHT : ChestType.LEFT);
	}
}
