// Stand-in for Minecraft's Items (the game cannot be had here).
package net.minecraft.world.item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The items the mod names, and the item made for any other id of the game's item list on its first lookup; any
 * other id is unknown (null). The list, items.txt, is Minecraft 1.21.9's item ids (1.21.10 adds none), taken from
 * the npm package minecraft-data (data/pc/1.21.9/items.json).
 */
public final class Items {
	private static final Set<String> LIST = list();
	public static final Item AIR = register("air", new Item(new Item.Properties()));
	public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
	public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
	public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
	public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
	public static final Item BOOK = register("book", new Item(new Item.Properties()));
	public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
	public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
	public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
	public static final Item RECOVERY_COMPASS = register("recovery_compass", new Item(new Item.Properties()));
	public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
	public static final Item FILLED_MAP = register("filled_map", new Item(new Item.Properties()));
	public static final Item ITEM_FRAME = register("item_frame", new Item(new Item.Properties()));
	public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item(new Item.Properties()));
	public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().stacksTo(1)));
	public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
	public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(new Item.Properties().stacksTo(1)));
	public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
	public static final Item LEAD = register("lead", new Item(new Item.Properties()));
	public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
	public static final Item PAINTING = register("painting", new Item(new Item.Properties()));
	public static final Item PAPER = register("paper", new Item(new Item.Properties()));
	public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
	public static final Item BARRIER = byName("barrier");
	public static final Item BOOKSHELF = byName("bookshelf");
	public static final Item BRICKS = byName("bricks");
	public static final Item CHEST = byName("chest");
	public static final Item REPEATER = byName("repeater");
	public static final Item STONECUTTER = byName("stonecutter");
	public static final Item STRUCTURE_BLOCK = byName("structure_block");
	public static final ByColor DYE = new ByColor("dye");

	private Items() {
	}

	private static Item register(String path, Item item) {
		return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item);
	}

	private static Item byName(String path) {
		return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(path));
	}

	private static Set<String> list() {
		try (InputStream in = Items.class.getResourceAsStream("items.txt")) {
			if (in == null) throw new IllegalStateException("No items.txt beside " + Items.class.getName());
			return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
					.filter(line -> !line.isEmpty() && !line.startsWith("#")).collect(Collectors.toUnmodifiableSet());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The item for a listed "minecraft:" id seen for the first time: the block item of the block with that id, if any; null for any other id. */
	public static Item make(Identifier id) {
		// Every listed item not named above gets default properties, so it stacks to 64 with no
		// crafting remainder, even where Minecraft's item stacks to 1 or 16 or leaves a remainder.
		// It is a block item only when a block shares its id, so an item that places a block of
		// another id, such as redstone placing redstone wire, is a plain item here.
		if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || !LIST.contains(id.getPath())) return null;
		Block block = BuiltInRegistries.BLOCK.getValue(id);
		return block == null ? new Item(new Item.Properties()) : new BlockItem(block, new Item.Properties().useBlockDescriptionPrefix());
	}

	/** One item per dye colour, named "<colour>_<kind>". */
	public static final class ByColor {
		private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

		private ByColor(String kind) {
			for (DyeColor color : DyeColor.values()) {
				items.put(color, register(color.name().toLowerCase(Locale.ROOT) + "_" + kind, new Item(new Item.Properties())));
			}
		}

		public Item pick(DyeColor color) {
			return items.get(color);
		}
	}
}
