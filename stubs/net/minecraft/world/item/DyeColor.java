// Stand-in for Minecraft's DyeColor (the game cannot be had here).
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
	WHITE,
	ORANGE,
	MAGENTA,
	LIGHT_BLUE,
	YELLOW,
	LIME,
	PINK,
	GRAY,
	LIGHT_GRAY,
	CYAN,
	PURPLE,
	BLUE,
	BROWN,
	GREEN,
	RED,
	BLACK;

	public String getSerializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The colour with the given serialized name, or fallback. */
	public static DyeColor byName(String name, DyeColor fallback) {
		for (DyeColor color : values()) {
			if (color.getSerializedName().equals(name)) return color;
		}
		return fallback;
	}
}
