// Stand-in for Minecraft's BlockBehaviour (the game cannot be had here).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; the state methods forward here with the state as first argument. */
public abstract class BlockBehaviour {
	protected final Properties properties;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
	}

	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return properties.air ? Shapes.empty() : Shapes.block();
	}

	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
	}

	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.MODEL;
	}

	protected FluidState getFluidState(BlockState state) {
		// Here, any block whose state has a waterlogged property that is set reports a still water
		// source, whereas in Minecraft the base class always gives the empty fluid and each
		// waterloggable block returns water itself.
		return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
				? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
	}

	protected boolean canBeReplaced(BlockState state) {
		return properties.replaceable;
	}

	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		return true;
	}

	/** The redstone power the block sends toward direction; blocks here send none unless they say so. */
	protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
		return 0;
	}

	protected boolean hasAnalogOutputSignal(BlockState state) {
		return false;
	}

	protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		return 0;
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation,
			boolean moving) {
	}

	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
	}

	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
	}

	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	/** A tick the block scheduled; blocks here schedule none of their own (sand does not fall, for one). */
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	/** The state a block keeps beside a changed neighbour; blocks here do not reshape. */
	protected BlockState updateShape(BlockState state, LevelReader level, BlockPos pos, Direction direction,
			BlockPos neighborPos, BlockState neighbor) {
		return state;
	}

	/** Turns the facing, the axis, the standing rotation (sixteenths, 0 = south) and the per-side properties. */
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// The game's base method returns the state unchanged and leaves turning to each block, but
		// this stub turns every block the same way. The standing rotation moves four sixteenths
		// per quarter turn, counted from the enum order, so rotation 2 turned CLOCKWISE_90 becomes
		// (2 + 4) % 16 = 6. An X or Z axis swaps on a quarter turn but not on a half turn.
		if (rotation == Rotation.NONE) return state;
		BlockState result = state;
		for (Property<?> property : state.getProperties()) {
			if (state.getValue(property) instanceof Direction facing && property.getName().equals("facing")) {
				result = with(result, property, rotation.rotate(facing));
			} else if (state.getValue(property) instanceof Direction.Axis axis && rotation != Rotation.CLOCKWISE_180
					&& axis != Direction.Axis.Y) {
				result = with(result, property, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
			} else if (property.getName().equals("rotation") && state.getValue(property) instanceof Integer sixteenth) {
				result = with(result, property, (sixteenth + 4 * rotation.ordinal()) % 16);
			}
		}
		// All side values are read from the original state first, so when a quarter turn moves
		// north's value to east, east's own value is not lost before it moves on to south.
		Map<Direction, Comparable<?>> sides = sides(state);
		for (Map.Entry<Direction, Comparable<?>> side : sides.entrySet()) {
			result = with(result, side(state, rotation.rotate(side.getKey())), side.getValue());
		}
		return result;
	}

	/** Mirrors the facing, the standing rotation and the per-side properties. */
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// As with rotate, the game's base method returns the state unchanged. Here a standing
		// rotation of 3 mirrors to (8 - 3 + 16) % 16 = 5 under LEFT_RIGHT and to (16 - 3 + 16) %
		// 16 = 13 under FRONT_BACK, and axes are left alone.
		if (mirror == Mirror.NONE) return state;
		BlockState result = state;
		for (Property<?> property : state.getProperties()) {
			if (state.getValue(property) instanceof Direction facing && property.getName().equals("facing")) {
				result = with(result, property, mirror.mirror(facing));
			} else if (property.getName().equals("rotation") && state.getValue(property) instanceof Integer sixteenth) {
				result = with(result, property, ((mirror == Mirror.LEFT_RIGHT ? 8 : 16) - sixteenth + 16) % 16);
			}
		}
		Map<Direction, Comparable<?>> sides = sides(state);
		for (Map.Entry<Direction, Comparable<?>> side : sides.entrySet()) {
			result = with(result, side(state, mirror.mirror(side.getKey())), side.getValue());
		}
		return result;
	}

	private static Map<Direction, Comparable<?>> sides(BlockState state) {
		Map<Direction, Comparable<?>> sides = new HashMap<>();
		for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
			Property<?> property = side(state, direction);
			if (property != null) sides.put(direction, state.getValue(property));
		}
		return sides;
	}

	private static Property<?> side(BlockState state, Direction direction) {
		return state.getBlock().getStateDefinition().getProperty(direction.getName());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static BlockState with(BlockState state, Property property, Comparable value) {
		return state.setValue(property, value);
	}

	protected MapColor getMapColor(BlockState state) {
		return properties.mapColor;
	}

	protected SoundType getSoundType(BlockState state) {
		return properties.soundType;
	}

	public static class Properties {
		boolean hasCollision = true;
		boolean canOcclude = true;
		boolean air;
		boolean replaceable;
		MapColor mapColor = MapColor.NONE;
		SoundType soundType = SoundType.STONE;

		public static Properties of() {
			return new Properties();
		}

		/**
		 * The id is dropped here, whereas the game's Properties keeps it for the block's
		 * description and loot table.
		 */
		public Properties setId(ResourceKey<Block> id) {
			return this;
		}

		/**
		 * The strength is ignored here, whereas in the game it sets both the destroy time and the
		 * explosion resistance.
		 */
		public Properties strength(float strength) {
			return this;
		}

		public Properties noOcclusion() {
			canOcclude = false;
			return this;
		}

		public Properties noCollision() {
			hasCollision = false;
			canOcclude = false;
			return this;
		}

		public Properties air() {
			air = true;
			return this;
		}

		public Properties replaceable() {
			replaceable = true;
			return this;
		}

		public Properties mapColor(MapColor color) {
			mapColor = color;
			return this;
		}

		public Properties sound(SoundType sound) {
			soundType = sound;
			return this;
		}
	}

	/** A block with one value for each of its properties; states are made once per block and compared by identity. */
	public abstract static class BlockStateBase {
		private final Block owner;
		private final StateDefinition definition;
		private final int index;
		private final Comparable<?>[] values;

		protected BlockStateBase(Block owner, StateDefinition definition, int index, Comparable<?>[] values) {
			this.owner = owner;
			this.definition = definition;
			this.index = index;
			this.values = values;
		}

		int index() {
			return index;
		}

		Comparable<?> valueAt(int position) {
			return values[position];
		}

		protected abstract BlockState asState();

		public Block getBlock() {
			return owner;
		}

		public boolean is(Block block) {
			return owner == block;
		}

		public boolean is(TagKey<Block> tag) {
			return tag.contains(owner);
		}

		public Collection<Property<?>> getProperties() {
			return definition.getProperties();
		}

		public boolean hasProperty(Property<?> property) {
			return definition.position(property) >= 0;
		}

		public <T extends Comparable<T>> T getValue(Property<T> property) {
			int position = definition.position(property);
			if (position < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
			@SuppressWarnings("unchecked")
			T value = (T) values[position];
			return value;
		}

		public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
			int position = definition.position(property);
			if (position < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
			return definition.withValue(asState(), position, value);
		}

		public boolean isAir() {
			return owner.properties.air;
		}

		public boolean hasBlockEntity() {
			return owner instanceof EntityBlock;
		}

		public FluidState getFluidState() {
			return owner.getFluidState(asState());
		}

		public RenderShape getRenderShape() {
			return owner.getRenderShape(asState());
		}

		public boolean canBeReplaced() {
			return owner.canBeReplaced(asState());
		}

		public boolean canSurvive(LevelReader level, BlockPos pos) {
			return owner.canSurvive(asState(), level, pos);
		}

		/** Whether the block hides the faces of its neighbours: an occluding full cube. */
		public boolean isSolidRender() {
			return owner.properties.canOcclude && !owner.properties.air && getRenderShape() == RenderShape.MODEL
					&& owner.getShape(asState(), null, BlockPos.ZERO, CollisionContext.empty()).equals(Shapes.block());
		}

		public MapColor getMapColor(BlockGetter level, BlockPos pos) {
			return owner.getMapColor(asState());
		}

		public SoundType getSoundType() {
			return owner.getSoundType(asState());
		}

		public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
			return owner.getShape(asState(), level, pos, context);
		}

		public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
			return owner.getCollisionShape(asState(), level, pos, CollisionContext.empty());
		}

		public BlockState rotate(Rotation rotation) {
			return owner.rotate(asState(), rotation);
		}

		public BlockState mirror(Mirror mirror) {
			return owner.mirror(asState(), mirror);
		}

		public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
			return owner.getSignal(asState(), level, pos, direction);
		}

		/** A number fixed for each position, to pick model variants. */
		public long getSeed(BlockPos pos) {
			long seed = (long) (pos.getX() * 3129871) ^ pos.getZ() * 116129781L ^ pos.getY();
			seed = seed * seed * 42317861L + seed * 11L;
			return seed >> 16;
		}

		public boolean hasAnalogOutputSignal() {
			return owner.hasAnalogOutputSignal(asState());
		}

		public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
			return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
		}

		public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moving) {
			owner.neighborChanged(asState(), level, pos, neighbor, orientation, moving);
		}

		public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) {
			owner.onPlace(asState(), level, pos, old, moving);
		}

		public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean moving) {
			owner.affectNeighborsAfterRemoval(asState(), level, pos, moving);
		}

		public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
			owner.randomTick(asState(), level, pos, random);
		}

		public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
			owner.tick(asState(), level, pos, random);
		}

		/** Lets each neighbour reshape against this state and stores the neighbours that changed. */
		public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
			for (Direction direction : Direction.values()) {
				BlockPos neighborPos = pos.relative(direction);
				BlockState neighbor = level.getBlockState(neighborPos);
				BlockState updated = neighbor.getBlock().updateShape(neighbor, level, neighborPos, direction.getOpposite(),
						pos, asState());
				if (updated != neighbor) level.setBlock(neighborPos, updated, flags & ~32);
			}
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(owner.toString());
			if (values.length > 0) {
				text.append('[');
				int position = 0;
				for (Property<?> property : definition.getProperties()) {
					if (position > 0) text.append(',');
					text.append(property.getName()).append('=').append(name(property, values[position++]));
				}
				text.append(']');
			}
			return text.toString();
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private static String name(Property property, Comparable<?> value) {
			return property.getName((Comparable) value);
		}
	}
}
