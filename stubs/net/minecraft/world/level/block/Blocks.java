// Stand-in for Minecraft's Blocks (the game cannot be had here).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * The blocks the mod names, and the block made for any other "minecraft:" id on its first lookup.
 * The game's full block list cannot be had here: a made block's class and properties come from a small
 * table of id shapes (stairs, slabs, doors, beds, fences, walls, leaves, logs, chests, block entity
 * holders ...); any other id is a plain full block without properties.
 */
public final class Blocks {
	private static final Set<String> FALLING = Set.of("sand", "red_sand", "gravel", "suspicious_sand", "suspicious_gravel");
	private static final Set<String> TALL_PLANTS = Set.of("tall_grass", "large_fern", "sunflower", "lilac", "rose_bush", "peony");
	private static final Set<String> REPLACEABLE = Set.of("short_grass", "fern", "dead_bush", "vine", "glow_lichen", "seagrass");
	public static final Block AIR = register("air", new InvisibleBlock(air()));
	public static final Block CAVE_AIR = register("cave_air", new InvisibleBlock(air()));
	public static final Block VOID_AIR = register("void_air", new InvisibleBlock(air()));
	public static final Block BARRIER = register("barrier", new InvisibleBlock(BlockBehaviour.Properties.of().noOcclusion()));
	public static final Block LIGHT = register("light", new InvisibleBlock(BlockBehaviour.Properties.of().noCollision().replaceable()));
	public static final Block STRUCTURE_VOID = register("structure_void", new InvisibleBlock(BlockBehaviour.Properties.of().noCollision().replaceable()));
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

	private static BlockBehaviour.Properties air() {
		return BlockBehaviour.Properties.of().air().noCollision().replaceable();
	}

	private static Block register(String path, Block block) {
		return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), block);
	}

	private static Block byName(String path) {
		return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path));
	}

	/** The block for a "minecraft:" id seen for the first time; null for an empty path or other namespaces (unknown mods' blocks). */
	public static Block make(Identifier id) {
		String path = id.getPath();
		if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || path.isEmpty()) return null;
		BlockBehaviour.Properties properties = BlockBehaviour.Properties.of().strength(1.5F).mapColor(color(path))
				.sound(sound(path));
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
		if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")
				|| path.equals("basalt") || path.equals("hay_block") || path.endsWith("_pillar")) {
			return new RotatedPillarBlock(properties);
		}
		if (FALLING.contains(path) || path.endsWith("_concrete_powder")) return new FallingBlock(properties);
		if (TALL_PLANTS.contains(path)) return new DoublePlantBlock(properties.mapColor(MapColor.PLANT));
		if (path.equals("redstone_block")) return new SignalBlock(properties);
		if (REPLACEABLE.contains(path)) return new Block(properties.noCollision().replaceable().mapColor(MapColor.PLANT));
		Block entityBlock = entityBlock(path, properties);
		return entityBlock != null ? entityBlock : new Block(properties);
	}

	/** Blocks holding a block entity, with the properties their states have. */
	private static Block entityBlock(String path, BlockBehaviour.Properties properties) {
		if (path.equals("command_block") || path.equals("chain_command_block") || path.equals("repeating_command_block")) {
			return new GameMasterEntityBlock(properties, BlockStateProperties.FACING, BlockStateProperties.CONDITIONAL);
		}
		if (path.equals("structure_block") || path.equals("jigsaw")) return new GameMasterEntityBlock(properties);
		if (path.endsWith("shulker_box")) return invisible(properties, BlockStateProperties.FACING);
		if (path.equals("ender_chest")) {
			return invisible(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
		}
		if (path.endsWith("_wall_hanging_sign") || path.endsWith("_wall_sign")) {
			return invisible(properties.noCollision(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
		}
		if (path.endsWith("_hanging_sign")) {
			return invisible(properties.noCollision(), BlockStateProperties.ROTATION_16, BlockStateProperties.ATTACHED,
					BlockStateProperties.WATERLOGGED);
		}
		if (path.endsWith("_sign")) {
			return invisible(properties.noCollision(), BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED);
		}
		if (path.endsWith("_wall_banner")) return invisible(properties.noCollision(), BlockStateProperties.HORIZONTAL_FACING);
		if (path.endsWith("_banner")) return invisible(properties.noCollision(), BlockStateProperties.ROTATION_16);
		if (path.endsWith("_wall_head") || path.endsWith("_wall_skull")) {
			return invisible(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED);
		}
		if ((path.endsWith("_head") || path.endsWith("_skull")) && !path.equals("piston_head")) {
			return invisible(properties, BlockStateProperties.ROTATION_16, BlockStateProperties.POWERED);
		}
		if (path.equals("decorated_pot")) {
			return invisible(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CRACKED,
					BlockStateProperties.WATERLOGGED);
		}
		if (path.equals("bell")) {
			return invisible(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED);
		}
		if (path.equals("barrel")) return model(properties, BlockStateProperties.FACING, BlockStateProperties.OPEN);
		if (path.equals("furnace") || path.equals("blast_furnace") || path.equals("smoker")) {
			return model(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT);
		}
		if (path.equals("hopper")) return model(properties, BlockStateProperties.FACING_HOPPER, BlockStateProperties.ENABLED);
		if (path.equals("dispenser") || path.equals("dropper")) {
			return model(properties, BlockStateProperties.FACING, BlockStateProperties.TRIGGERED);
		}
		if (path.equals("campfire") || path.equals("soul_campfire")) {
			return model(properties, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT,
					BlockStateProperties.SIGNAL_FIRE, BlockStateProperties.WATERLOGGED);
		}
		if (path.equals("brewing_stand")) {
			return model(properties, BlockStateProperties.HAS_BOTTLE_0, BlockStateProperties.HAS_BOTTLE_1,
					BlockStateProperties.HAS_BOTTLE_2);
		}
		if (path.equals("spawner") || path.equals("beacon") || path.equals("enchanting_table")) return model(properties);
		return null;
	}

	private static Block model(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
		return new BaseEntityBlock(properties, RenderShape.MODEL, stateProperties);
	}

	private static Block invisible(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
		return new BaseEntityBlock(properties.noOcclusion(), RenderShape.INVISIBLE, stateProperties);
	}

	private static MapColor color(String path) {
		if (path.contains("planks") || path.endsWith("_log") || path.endsWith("_wood")) return MapColor.WOOD;
		if (path.equals("grass_block")) return MapColor.GRASS;
		if (path.equals("dirt") || path.equals("coarse_dirt") || path.equals("farmland")) return MapColor.DIRT;
		if (path.contains("sand")) return MapColor.SAND;
		if (path.contains("stone") || path.contains("cobble") || path.contains("brick")) return MapColor.STONE;
		return MapColor.NONE;
	}

	private static SoundType sound(String path) {
		if (path.contains("planks") || path.endsWith("_log") || path.endsWith("_wood")) return SoundType.WOOD;
		if (path.contains("grass") || path.endsWith("_leaves")) return SoundType.GRASS;
		if (path.contains("sand")) return SoundType.SAND;
		return SoundType.STONE;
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
		GameMasterEntityBlock(BlockBehaviour.Properties properties,
				Property<?>... stateProperties) {
			super(properties, RenderShape.MODEL, stateProperties);
		}
	}
}
