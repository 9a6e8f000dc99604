// Stand-in for Minecraft's BlockStateData. The game's table of pre-1.13 numeric block ids cannot be had here:
// this is a SMALL TABLE of common blocks (id, old name, state per data value). An unknown data value falls back
// to the block's data value 0, an unknown id to air; old names outside the table are returned unchanged.
package net.minecraft.util.datafix.fixes;

import com.mojang.serialization.Dynamic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class BlockStateData {
	private static final Map<Integer, String> STATES = new HashMap<>();
	private static final Map<String, String> NAMES = new HashMap<>();
	private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
			"light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
	private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak"};

	static {
		add(0, "minecraft:air", "air");
		add(1, "minecraft:stone", "stone", "granite", "polished_granite", "diorite", "polished_diorite", "andesite", "polished_andesite");
		add(2, "minecraft:grass", "grass_block[snowy=false]");
		add(3, "minecraft:dirt", "dirt", "coarse_dirt", "podzol[snowy=false]");
		add(4, "minecraft:cobblestone", "cobblestone");
		add(5, "minecraft:planks", List.of(WOODS).stream().map(wood -> wood + "_planks").toArray(String[]::new));
		add(7, "minecraft:bedrock", "bedrock");
		add(8, "minecraft:flowing_water", "water[level=0]");
		add(9, "minecraft:water", "water[level=0]");
		add(12, "minecraft:sand", "sand", "red_sand");
		add(13, "minecraft:gravel", "gravel");
		add(14, "minecraft:gold_ore", "gold_ore");
		add(15, "minecraft:iron_ore", "iron_ore");
		add(16, "minecraft:coal_ore", "coal_ore");
		add(17, "minecraft:log", "oak_log[axis=y]", "spruce_log[axis=y]", "birch_log[axis=y]", "jungle_log[axis=y]");
		add(18, "minecraft:leaves", "oak_leaves[persistent=false]", "spruce_leaves[persistent=false]",
				"birch_leaves[persistent=false]", "jungle_leaves[persistent=false]");
		add(20, "minecraft:glass", "glass");
		add(24, "minecraft:sandstone", "sandstone", "chiseled_sandstone", "cut_sandstone");
		add(35, "minecraft:wool", List.of(COLORS).stream().map(color -> color + "_wool").toArray(String[]::new));
		add(41, "minecraft:gold_block", "gold_block");
		add(42, "minecraft:iron_block", "iron_block");
		add(45, "minecraft:brick_block", "bricks");
		add(46, "minecraft:tnt", "tnt[unstable=false]");
		add(47, "minecraft:bookshelf", "bookshelf");
		add(48, "minecraft:mossy_cobblestone", "mossy_cobblestone");
		add(49, "minecraft:obsidian", "obsidian");
		add(57, "minecraft:diamond_block", "diamond_block");
		add(58, "minecraft:crafting_table", "crafting_table");
		add(80, "minecraft:snow", "snow_block");
		add(82, "minecraft:clay", "clay");
		add(87, "minecraft:netherrack", "netherrack");
		add(89, "minecraft:glowstone", "glowstone");
		add(98, "minecraft:stonebrick", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks");
	}

	private BlockStateData() {
	}

	private static void add(int id, String oldName, String... states) {
		for (int meta = 0; meta < states.length; meta++) {
			STATES.put(id * 16 + meta, "minecraft:" + states[meta]);
		}
		NAMES.put(oldName, "minecraft:" + states[0].replaceAll("\\[.*", ""));
	}

	/** The state tag {Name, Properties} of legacy block id * 16 + data value. */
	public static Dynamic<?> getTag(int idAndMeta) {
		String state = STATES.get(idAndMeta);
		if (state == null) {
			// For example, 277 (block 17, data 5) is not in the table, so 277 & ~15 = 272 gives
			// oak_log[axis=y].
			state = STATES.getOrDefault(idAndMeta & ~15, "minecraft:air");
		}
		return new Dynamic<Tag>(NbtOps.INSTANCE, parse(state));
	}

	private static CompoundTag parse(String state) {
		CompoundTag tag = new CompoundTag();
		int open = state.indexOf('[');
		tag.putString("Name", open < 0 ? state : state.substring(0, open));
		if (open >= 0) {
			CompoundTag properties = new CompoundTag();
			for (String pair : state.substring(open + 1, state.length() - 1).split(",")) {
				String[] keyValue = pair.split("=", 2);
				properties.putString(keyValue[0], keyValue[1]);
			}
			tag.put("Properties", properties);
		}
		return tag;
	}

	/** The current name of an old block name. */
	public static String upgradeBlock(String oldName) {
		return NAMES.getOrDefault(oldName, oldName);
	}

	/** Renames the block of a state tag from its old name; properties are kept. */
	public static Dynamic<?> upgradeBlockStateTag(Dynamic<?> tag) {
		return upgrade(tag);
	}

	private static <T> Dynamic<T> upgrade(Dynamic<T> tag) {
		String name = tag.get("Name").asString("");
		// Only Name changes here, so an old minecraft:log tag with a spruce variant becomes
		// minecraft:oak_log and keeps its variant property, whereas the game maps each whole old
		// state, name and properties together, to its new state.
		if (!NAMES.containsKey(name)) {
			return tag;
		}
		var ops = tag.getOps();
		return new Dynamic<>(ops, ops.mergeToMap(tag.getValue(), ops.createString("Name"), ops.createString(upgradeBlock(name)))
				.result().orElse(tag.getValue()));
	}
}
