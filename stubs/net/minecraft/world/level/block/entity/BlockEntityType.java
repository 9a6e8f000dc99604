// Stand-in for Minecraft's BlockEntityType (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kind of block entity: how to make one and which blocks carry it. The vanilla kinds claim their
 * blocks by the shape of the block id, since the blocks themselves are made on first lookup.
 */
public final class BlockEntityType<T extends BlockEntity> {
	public static final BlockEntityType<ChestBlockEntity> CHEST = vanilla("chest",
			(pos, state) -> new ChestBlockEntity(BlockEntityType.CHEST, pos, state), path -> path.equals("chest"));
	public static final BlockEntityType<ChestBlockEntity> TRAPPED_CHEST = vanilla("trapped_chest",
			(pos, state) -> new ChestBlockEntity(BlockEntityType.TRAPPED_CHEST, pos, state), path -> path.equals("trapped_chest"));
	public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = vanilla("ender_chest",
			EnderChestBlockEntity::new, path -> path.equals("ender_chest"));
	public static final BlockEntityType<BarrelBlockEntity> BARREL = vanilla("barrel", BarrelBlockEntity::new,
			path -> path.equals("barrel"));
	public static final BlockEntityType<FurnaceBlockEntity> FURNACE = vanilla("furnace",
			(pos, state) -> new FurnaceBlockEntity(BlockEntityType.FURNACE, pos, state), path -> path.equals("furnace"));
	public static final BlockEntityType<FurnaceBlockEntity> BLAST_FURNACE = vanilla("blast_furnace",
			(pos, state) -> new FurnaceBlockEntity(BlockEntityType.BLAST_FURNACE, pos, state), path -> path.equals("blast_furnace"));
	public static final BlockEntityType<FurnaceBlockEntity> SMOKER = vanilla("smoker",
			(pos, state) -> new FurnaceBlockEntity(BlockEntityType.SMOKER, pos, state), path -> path.equals("smoker"));
	public static final BlockEntityType<HopperBlockEntity> HOPPER = vanilla("hopper", HopperBlockEntity::new,
			path -> path.equals("hopper"));
	public static final BlockEntityType<DispenserBlockEntity> DISPENSER = vanilla("dispenser",
			(pos, state) -> new DispenserBlockEntity(BlockEntityType.DISPENSER, pos, state), path -> path.equals("dispenser"));
	public static final BlockEntityType<DispenserBlockEntity> DROPPER = vanilla("dropper",
			(pos, state) -> new DispenserBlockEntity(BlockEntityType.DROPPER, pos, state), path -> path.equals("dropper"));
	public static final BlockEntityType<ShulkerBoxBlockEntity> SHULKER_BOX = vanilla("shulker_box",
			ShulkerBoxBlockEntity::new, path -> path.endsWith("shulker_box"));
	public static final BlockEntityType<SignBlockEntity> SIGN = vanilla("sign",
			(pos, state) -> new SignBlockEntity(BlockEntityType.SIGN, pos, state),
			path -> path.endsWith("_sign") && !path.endsWith("hanging_sign"));
	public static final BlockEntityType<SignBlockEntity> HANGING_SIGN = vanilla("hanging_sign",
			(pos, state) -> new SignBlockEntity(BlockEntityType.HANGING_SIGN, pos, state), path -> path.endsWith("hanging_sign"));
	public static final BlockEntityType<BannerBlockEntity> BANNER = vanilla("banner", BannerBlockEntity::new,
			path -> path.endsWith("_banner"));
	/**
	 * Any default-namespace block whose path ends in _head or _skull counts, except the piston
	 * head, whereas the game names each head and wall head block one by one.
	 */
	public static final BlockEntityType<SkullBlockEntity> SKULL = vanilla("skull", SkullBlockEntity::new,
			path -> (path.endsWith("_head") || path.endsWith("_skull")) && !path.equals("piston_head"));
	public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = vanilla("mob_spawner", SpawnerBlockEntity::new,
			path -> path.equals("spawner"));
	public static final BlockEntityType<BeaconBlockEntity> BEACON = vanilla("beacon", BeaconBlockEntity::new,
			path -> path.equals("beacon"));
	public static final BlockEntityType<EnchantingTableBlockEntity> ENCHANTING_TABLE = vanilla("enchanting_table",
			EnchantingTableBlockEntity::new, path -> path.equals("enchanting_table"));
	public static final BlockEntityType<BellBlockEntity> BELL = vanilla("bell", BellBlockEntity::new, path -> path.equals("bell"));
	public static final BlockEntityType<CampfireBlockEntity> CAMPFIRE = vanilla("campfire", CampfireBlockEntity::new,
			path -> path.equals("campfire") || path.equals("soul_campfire"));
	public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = vanilla("brewing_stand",
			BrewingStandBlockEntity::new, path -> path.equals("brewing_stand"));
	public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT = vanilla("decorated_pot",
			DecoratedPotBlockEntity::new, path -> path.equals("decorated_pot"));
	public static final BlockEntityType<BedBlockEntity> BED = vanilla("bed", BedBlockEntity::new, path -> path.endsWith("_bed"));
	public static final BlockEntityType<ChiseledBookShelfBlockEntity> CHISELED_BOOKSHELF = vanilla("chiseled_bookshelf",
			ChiseledBookShelfBlockEntity::new, path -> path.equals("chiseled_bookshelf"));
	public static final BlockEntityType<CommandBlockEntity> COMMAND_BLOCK = vanilla("command_block", CommandBlockEntity::new,
			path -> path.endsWith("command_block"));
	public static final BlockEntityType<StructureBlockEntity> STRUCTURE_BLOCK = vanilla("structure_block",
			StructureBlockEntity::new, path -> path.equals("structure_block"));
	public static final BlockEntityType<JigsawBlockEntity> JIGSAW = vanilla("jigsaw", JigsawBlockEntity::new,
			path -> path.equals("jigsaw"));

	private final BlockEntitySupplier<? extends T> factory;
	private final Predicate<Block> validBlocks;

	public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
		this(factory, validBlocks::contains);
	}

	private BlockEntityType(BlockEntitySupplier<? extends T> factory, Predicate<Block> validBlocks) {
		this.factory = factory;
		this.validBlocks = validBlocks;
	}

	/**
	 * Vanilla types here accept a block by its id: any block in the default namespace whose path
	 * passes the test, checked anew on each isValid call, so CAMPFIRE takes both campfire and
	 * soul_campfire. Minecraft instead builds each type with a fixed set of blocks, as the public
	 * constructor here does.
	 */
	private static <T extends BlockEntity> BlockEntityType<T> vanilla(String name, BlockEntitySupplier<T> factory,
			Predicate<String> paths) {
		return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name),
				new BlockEntityType<>(factory, block -> {
					Identifier id = BuiltInRegistries.BLOCK.getKey(block);
					return id != null && id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) && paths.test(id.getPath());
				}));
	}

	public T create(BlockPos pos, BlockState state) {
		return factory.create(pos, state);
	}

	public boolean isValid(BlockState state) {
		return validBlocks.test(state.getBlock());
	}

	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> {
		T create(BlockPos pos, BlockState state);
	}
}
