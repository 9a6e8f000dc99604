// Stand-in for Minecraft's ChiseledBookShelfBlock (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Using its front face does not add or take books here, unlike the game.
 */
public class ChiseledBookShelfBlock extends BaseEntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = List.of(
			BooleanProperty.create("slot_0_occupied"), BooleanProperty.create("slot_1_occupied"),
			BooleanProperty.create("slot_2_occupied"), BooleanProperty.create("slot_3_occupied"),
			BooleanProperty.create("slot_4_occupied"), BooleanProperty.create("slot_5_occupied"));

	public ChiseledBookShelfBlock(Properties properties) {
		super(properties, RenderShape.MODEL);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder builder) {
		builder.add(FACING);
		SLOT_OCCUPIED_PROPERTIES.forEach(builder::add);
	}
}
