// Stand-in for Minecraft's Blocks (the game cannot be had here).
package net.minecraft.world.level.block;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * The game's blocks, made for an id of its block list on the first lookup; any other id is unknown (null).
 * The list, blocks.txt, is Minecraft 1.21.9's (1.21.10 adds none), taken from the npm package minecraft-data
 * (data/pc/1.21.9/blocks.json): each block's id, properties with their values, default state, and what a block
 * without an item of its own id drops. A block's class comes from a small table of id shapes (stairs, slabs, doors,
 * beds, fences, walls, leaves, chests, block entity holders ...) where that class's properties agree with the
 * list. A listed property is the BlockStateProperties constant of the same name and values, else a plain property
 * with the listed values.
 */
public final class Blocks {
	private static final Map<String, String> LIST = list();
	private static final Map<String, Property<?>> CONSTANTS = constants();
	private static final Map<String, Property<?>> PLAIN = new ConcurrentHashMap<>();
	private static final Set<String> FALLING = Set.of("sand", "red_sand", "gravel", "suspicious_sand", "suspicious_gravel");
	private static final Set<String> TALL_PLANTS = Set.of("tall_grass", "large_fern", "sunflower", "lilac", "rose_bush", "peony");
	private static final Set<String> REPLACEABLE = Set.of("short_grass", "fern", "dead_bush", "vine", "glow_lichen", "seagrass");
	private static final Set<String> INVISIBLE = Set.of("air", "cave_air", "void_air", "barrier", "light", "structure_void");
	/**
	 * Only these few blocks have fields here, each fetched from the registry when the class loads;
	 * Minecraft's Blocks declares and registers a field for every block in the game.
	 */
	public static final Block AIR = byName("air");
	public static final Block CAVE_AIR = byName("cave_air");
	public static final Block VOID_AIR = byName("void_air");
	public static final Block BARRIER = byName("barrier");
	public static final Block LIGHT = byName("light");
	public static final Block STRUCTURE_VOID = byName("structure_void");
	public static final Block OAK_PLANKS = byName("oak_planks");
	public static final Block OAK_LOG = byName("oak_log");
	public static final Block SPRUCE_LOG = byName("spruce_log");
	public static final Block BIRCH_LOG = byName("birch_log");
	public static final Block JUNGLE_LOG = byName("jungle_log");
	public static final Block ACACIA_LOG = byName("acacia_log");
	public static final Block DARK_OAK_LOG = byName("dark_oak_log");
	public static final Block OAK_WOOD = byName("oak_wood");
	public static final Block SPRUCE_WOOD = byName("spruce_wood");
	public static final Block BIRCH_WOOD = byName("birch_wood");
	public static final Block JUNGLE_WOOD = byName("jungle_wood");
	public static final Block ACACIA_WOOD = byName("acacia_wood");
	public static final Block DARK_OAK_WOOD = byName("dark_oak_wood");

	private Blocks() {
	}

	private static Block byName(String path) {
		return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
	}

	/** Each listed block's line by its id path. */
	private static Map<String, String> list() {
		Map<String, String> lines = new HashMap<>();
		try (InputStream in = Blocks.class.getResourceAsStream("blocks.txt")) {
			if (in == null) throw new IllegalStateException("No blocks.txt beside " + Blocks.class.getName());
			new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
					.filter(line -> !line.isEmpty() && !line.startsWith("#"))
					.forEach(line -> lines.put(line.split(" ", 2)[0], line));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Map.copyOf(lines);
	}

	/** BlockStateProperties' constants by name and value names. */
	private static Map<String, Property<?>> constants() {
		Map<String, Property<?>> constants = new HashMap<>();
		for (Field field : BlockStateProperties.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || !Property.class.isAssignableFrom(field.getType())) continue;
			try {
				Property<?> property = (Property<?>) field.get(null);
				constants.put(key(property.getName(), valueNames(property)), property);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return constants;
	}

	/** The block for a listed "minecraft:" id seen for the first time; null for any other id. */
	public static Block make(Identifier id) {
		String line = id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? LIST.get(id.getPath()) : null;
		if (line == null) return null;
		String[] fields = line.split(" ");
		List<Property<?>> listed = new ArrayList<>();
		Map<String, String> defaults = new HashMap<>();
		for (int i = 1; i < fields.length && !fields[i].startsWith(">"); i++) {
			String[] parts = fields[i].split(":");
			listed.add(property(parts[0], parts[1]));
			defaults.put(parts[0], parts[2]);
		}
		String path = id.getPath();
		Block block = shaped(path);
		// When the class chosen by id shape declares a property the list lacks, the block falls
		// back to a plain Block or BaseEntityBlock, so it loses whatever behaviour Minecraft's
		// class of that kind would give it.
		if (!agrees(block, listed)) {
			block = block instanceof EntityBlock ? new BaseEntityBlock(properties(path), block.defaultBlockState().getRenderShape())
					: new Block(properties(path));
		}
		List<Property<?>> added = new ArrayList<>();
		for (Property<?> property : listed) {
			if (block.getStateDefinition().getProperty(property.getName()) == null) added.add(property);
		}
		block.addListed(added);
		BlockState state = block.defaultBlockState();
		for (Map.Entry<String, String> value : defaults.entrySet()) {
			state = with(state, block.getStateDefinition().getProperty(value.getKey()), value.getValue());
		}
		block.registerDefaultState(state);
		return block;
	}

	/** The one item a listed block without an item of its own id drops (the wall torch's torch), or null. */
	static Identifier drop(Identifier id) {
		String line = id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? LIST.get(id.getPath()) : null;
		int at = line == null ? -1 : line.indexOf(" >");
		if (at < 0) return null;
		String drops = line.substring(at + 2);
		return drops.contains(",") || drops.equals("air") ? null : Identifier.withDefaultNamespace(drops);
	}

	/** Whether each property the block's class declares is listed, with the same values. */
	private static boolean agrees(Block block, List<Property<?>> listed) {
		for (Property<?> own : block.getStateDefinition().getProperties()) {
			if (listed.stream().noneMatch(property -> property.getName().equals(own.getName())
					&& valueNames(property).equals(valueNames(own)))) {
				return false;
			}
		}
		return true;
	}

	/** A listed property: "name" and its values ("a,b,c", or "min-max" for numbers). */
	private static Property<?> property(String name, String values) {
		List<String> names;
		int dash = values.indexOf('-');
		boolean number = dash > 0 && values.chars().allMatch(c -> c == '-' || Character.isDigit(c));
		if (number) {
			int min = Integer.parseInt(values.substring(0, dash)), max = Integer.parseInt(values.substring(dash + 1));
			names = new ArrayList<>();
			for (int value = min; value <= max; value++) names.add(Integer.toString(value));
		} else {
			names = Arrays.asList(values.split(","));
		}
		Property<?> constant = CONSTANTS.get(key(name, names.stream().sorted().toList()));
		if (constant != null) return constant;
		return PLAIN.computeIfAbsent(name + ":" + values, key -> {
			if (number) return IntegerProperty.create(name, Integer.parseInt(names.getFirst()), Integer.parseInt(names.getLast()));
			if (names.equals(List.of("true", "false"))) return BooleanProperty.create(name);
			Direction[] directions = names.stream().map(Direction::byName).toArray(Direction[]::new);
			if (Arrays.stream(directions).allMatch(direction -> direction != null)) {
				return EnumProperty.create(name, Direction.class, directions);
			}
			Direction.Axis[] axes = names.stream().map(Blocks::axis).toArray(Direction.Axis[]::new);
			if (Arrays.stream(axes).allMatch(axis -> axis != null)) return EnumProperty.create(name, Direction.Axis.class, axes);
			return new NamedValuesProperty(name, names);
		});
	}

	private static Direction.Axis axis(String name) {
		return Arrays.stream(Direction.Axis.values()).filter(axis -> axis.toString().equals(name)).findFirst().orElse(null);
	}

	private static String key(String name, List<String> sortedValues) {
		return name + "=" + sortedValues;
	}

	private static <T extends Comparable<T>> List<String> valueNames(Property<T> property) {
		return property.getPossibleValues().stream().map(property::getName).sorted().toList();
	}

	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
		return state.setValue(property, property.getValue(value).orElseThrow(
				() -> new IllegalStateException("No value " + value + " of " + property + " on " + state)));
	}

	private static BlockBehaviour.Properties properties(String path) {
		// Every block made here gets strength 1.5 and a color and sound guessed from its id, where
		// Minecraft gives each block its own hardness and resistance (obsidian is far harder than
		// dirt).
		return BlockBehaviour.Properties.of().strength(1.5F).mapColor(color(path)).sound(sound(path));
	}

	/** The class a listed block gets by the shape of its id, before its listed properties are checked against it. */
	private static Block shaped(String path) {
		BlockBehaviour.Properties properties = properties(path);
		if (INVISIBLE.contains(path)) return invisibleBlock(path);
		if (path.equals("water")) return new LiquidBlock(Fluids.WATER, properties.mapColor(MapColor.WATER));
		if (path.equals("lava")) return new LiquidBlock(Fluids.LAVA, properties.mapColor(MapColor.FIRE));
		if (path.equals("chest") || path.equals("trapped_chest")) return new ChestBlock(properties);
		if (path.equals("chiseled_bookshelf")) return new ChiseledBookShelfBlock(properties);
		if (path.endsWith("_bed")) return new BedBlock(properties);
		if (path.endsWith("_stairs")) return new StairBlock(properties);
		if (path.endsWith("_slab")) return new SlabBlock(properties);
		if (path.endsWith("_door")) return new DoorBlock(properties);
		if (path.endsWith("_fence")) return new FenceBlock(properties);
		if (path.endsWith("_wall")) return new WallBlock(properties);
		if (path.endsWith("_leaves")) return new LeavesBlock(properties.mapColor(MapColor.PLANT));
		if (path.endsWith("_pane") || path.equals("iron_bars")) return new IronBarsBlock(properties);
		if (FALLING.contains(path) || path.endsWith("_concrete_powder")) return new FallingBlock(properties);
		if (TALL_PLANTS.contains(path)) return new DoublePlantBlock(properties.mapColor(MapColor.PLANT));
		if (path.equals("redstone_block")) return new SignalBlock(properties);
		// These plants become plain Blocks here, while Minecraft gives grass, ferns, vines, glow
		// lichen and seagrass classes of their own.
		if (REPLACEABLE.contains(path)) return new Block(properties.noCollision().replaceable().mapColor(MapColor.PLANT));
		Block entityBlock = entityBlock(path, properties);
		// Any other listed block gets a plain Block with no behaviour of its own, unlike
		// Minecraft, where blocks such as pistons, rails and crops have classes of their own.
		return entityBlock != null ? entityBlock : new Block(properties);
	}

	/** Air, barriers, light and structure voids. */
	private static Block invisibleBlock(String path) {
		if (path.endsWith("air")) return new InvisibleBlock(BlockBehaviour.Properties.of().air().noCollision().replaceable());
		if (path.equals("barrier")) return new InvisibleBlock(BlockBehaviour.Properties.of().noOcclusion());
		return new InvisibleBlock(BlockBehaviour.Properties.of().noCollision().replaceable());
	}

	/** Blocks holding a block entity, with how they are drawn. */
	private static Block entityBlock(String path, BlockBehaviour.Properties properties) {
		if (path.equals("command_block") || path.equals("chain_command_block") || path.equals("repeating_command_block")
				|| path.equals("structure_block") || path.equals("jigsaw")) {
			return new GameMasterEntityBlock(properties);
		}
		if (path.endsWith("shulker_box") || path.equals("ender_chest") || path.equals("decorated_pot") || path.equals("bell")
				|| (path.endsWith("_head") || path.endsWith("_skull")) && !path.equals("piston_head")) {
			return invisible(properties);
		}
		if (path.endsWith("_sign") || path.endsWith("_banner")) return invisible(properties.noCollision());
		if (path.equals("barrel") || path.equals("furnace") || path.equals("blast_furnace") || path.equals("smoker")
				|| path.equals("hopper") || path.equals("dispenser") || path.equals("dropper") || path.equals("campfire")
				|| path.equals("soul_campfire") || path.equals("brewing_stand") || path.equals("spawner")
				|| path.equals("beacon") || path.equals("enchanting_table")) {
			return new BaseEntityBlock(properties, RenderShape.MODEL);
		}
		return null;
	}

	private static Block invisible(BlockBehaviour.Properties properties) {
		return new BaseEntityBlock(properties.noOcclusion(), RenderShape.INVISIBLE);
	}

	/**
	 * The rules are tried in order, so "sandstone" matches "sand" before "stone" and gets SAND,
	 * and an id matching none gets NONE, where Minecraft sets the color block by block.
	 */
	private static MapColor color(String path) {
		if (path.contains("planks") || path.endsWith("_log") || path.endsWith("_wood")) return MapColor.WOOD;
		if (path.equals("grass_block")) return MapColor.GRASS;
		if (path.equals("dirt") || path.equals("coarse_dirt") || path.equals("farmland")) return MapColor.DIRT;
		if (path.contains("sand")) return MapColor.SAND;
		if (path.contains("stone") || path.contains("cobble") || path.contains("brick")) return MapColor.STONE;
		return MapColor.NONE;
	}

	/**
	 * Wool, glass and anything else unmatched sound like stone here, unlike Minecraft, where wool
	 * and glass have sounds of their own.
	 */
	private static SoundType sound(String path) {
		if (path.contains("planks") || path.endsWith("_log") || path.endsWith("_wood")) return SoundType.WOOD;
		if (path.contains("grass") || path.endsWith("_leaves")) return SoundType.GRASS;
		if (path.contains("sand")) return SoundType.SAND;
		return SoundType.STONE;
	}

	/** A listed property whose values no enum of the stand-in names (a rail's shape, a lever's face ...): the value is its name. */
	private static final class NamedValuesProperty extends Property<String> {
		private final List<String> values;

		NamedValuesProperty(String name, List<String> values) {
			super(name);
			this.values = List.copyOf(values);
		}

		@Override
		public List<String> getPossibleValues() {
			return values;
		}

		@Override
		public String getName(String value) {
			return value;
		}
	}

	/** Air, barriers, light and structure voids: nothing is drawn for them. */
	private static final class InvisibleBlock extends Block {
		InvisibleBlock(BlockBehaviour.Properties properties) {
			super(properties);
		}

		@Override
		protected RenderShape getRenderShape(BlockState state) {
			return RenderShape.INVISIBLE;
		}
	}

	/** A block of redstone: full power to every side. */
	private static final class SignalBlock extends Block {
		SignalBlock(BlockBehaviour.Properties properties) {
			super(properties);
		}

		@Override
		protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
			return 15;
		}
	}

	private static final class GameMasterEntityBlock extends BaseEntityBlock implements GameMasterBlock {
		GameMasterEntityBlock(BlockBehaviour.Properties properties) {
			super(properties, RenderShape.MODEL);
		}
	}
}
