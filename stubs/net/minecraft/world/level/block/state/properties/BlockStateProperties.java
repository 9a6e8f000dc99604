// Stand-in for Minecraft's BlockStateProperties (the game cannot be had here).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Declares only some of the game's properties; any property not listed here does not exist in this
 * stub.
 */
public final class BlockStateProperties {
	public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
	public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
	public static final EnumProperty<Direction> FACING_HOPPER = EnumProperty.create("facing", Direction.class,
			Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
	public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
	public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
	public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
	public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
	public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
	public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
	public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
	public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
	public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
	public static final BooleanProperty OPEN = BooleanProperty.create("open");
	public static final BooleanProperty POWERED = BooleanProperty.create("powered");
	public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
	public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
	public static final BooleanProperty UP = BooleanProperty.create("up");
	public static final BooleanProperty NORTH = BooleanProperty.create("north");
	public static final BooleanProperty EAST = BooleanProperty.create("east");
	public static final BooleanProperty SOUTH = BooleanProperty.create("south");
	public static final BooleanProperty WEST = BooleanProperty.create("west");
	public static final EnumProperty<WallSide> NORTH_WALL = EnumProperty.create("north", WallSide.class);
	public static final EnumProperty<WallSide> EAST_WALL = EnumProperty.create("east", WallSide.class);
	public static final EnumProperty<WallSide> SOUTH_WALL = EnumProperty.create("south", WallSide.class);
	public static final EnumProperty<WallSide> WEST_WALL = EnumProperty.create("west", WallSide.class);
	public static final BooleanProperty LIT = BooleanProperty.create("lit");
	public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");
	public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");
	public static final BooleanProperty ATTACHED = BooleanProperty.create("attached");
	public static final BooleanProperty SIGNAL_FIRE = BooleanProperty.create("signal_fire");
	public static final BooleanProperty CRACKED = BooleanProperty.create("cracked");
	public static final BooleanProperty CONDITIONAL = BooleanProperty.create("conditional");
	public static final BooleanProperty HAS_BOTTLE_0 = BooleanProperty.create("has_bottle_0");
	public static final BooleanProperty HAS_BOTTLE_1 = BooleanProperty.create("has_bottle_1");
	public static final BooleanProperty HAS_BOTTLE_2 = BooleanProperty.create("has_bottle_2");
	public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
	public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);
	public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

	private BlockStateProperties() {
	}
}
