// Stand-in for Minecraft's ARGB colour packing (the game cannot be had here).
package net.minecraft.util;

public final class ARGB {
	private ARGB() {
	}

	public static int color(int alpha, int red, int green, int blue) {
		return (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
	}

	/** The RGB of {@code rgb} with the given alpha. */
	public static int color(int alpha, int rgb) {
		return (alpha & 255) << 24 | rgb & 0xFFFFFF;
	}

	public static int colorFromFloat(float alpha, float red, float green, float blue) {
		return color(Math.round(alpha * 255.0F), Math.round(red * 255.0F), Math.round(green * 255.0F), Math.round(blue * 255.0F));
	}
}
