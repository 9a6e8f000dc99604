// Stand-in for Minecraft's ItemIdFix. The game's table of pre-1.8 numeric item ids cannot be had here: this is a
// SMALL TABLE of common block items only; any other id gives "minecraft:air".
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public final class ItemIdFix {
	private static final Map<Integer, String> ITEMS = Map.ofEntries(
			Map.entry(1, "minecraft:stone"), Map.entry(2, "minecraft:grass"), Map.entry(3, "minecraft:dirt"),
			Map.entry(4, "minecraft:cobblestone"), Map.entry(5, "minecraft:planks"), Map.entry(7, "minecraft:bedrock"),
			Map.entry(8, "minecraft:flowing_water"), Map.entry(9, "minecraft:water"), Map.entry(12, "minecraft:sand"),
			Map.entry(13, "minecraft:gravel"), Map.entry(14, "minecraft:gold_ore"), Map.entry(15, "minecraft:iron_ore"),
			Map.entry(16, "minecraft:coal_ore"), Map.entry(17, "minecraft:log"), Map.entry(18, "minecraft:leaves"),
			Map.entry(20, "minecraft:glass"), Map.entry(24, "minecraft:sandstone"), Map.entry(35, "minecraft:wool"),
			Map.entry(41, "minecraft:gold_block"), Map.entry(42, "minecraft:iron_block"), Map.entry(45, "minecraft:brick_block"),
			Map.entry(46, "minecraft:tnt"), Map.entry(47, "minecraft:bookshelf"), Map.entry(48, "minecraft:mossy_cobblestone"),
			Map.entry(49, "minecraft:obsidian"), Map.entry(57, "minecraft:diamond_block"), Map.entry(58, "minecraft:crafting_table"),
			Map.entry(80, "minecraft:snow"), Map.entry(82, "minecraft:clay"), Map.entry(87, "minecraft:netherrack"),
			Map.entry(89, "minecraft:glowstone"), Map.entry(98, "minecraft:stonebrick"));

	private ItemIdFix() {
	}

	public static String getItem(int id) {
		return ITEMS.getOrDefault(id, "minecraft:air");
	}
}
