// Stand-in for Minecraft's Mth math helpers (the game cannot be had here).
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static int ceil(float value) {
		return (int) Math.ceil(value);
	}

	/** The angle in degrees brought into [-180, 180). */
	public static float wrapDegrees(float degrees) {
		float wrapped = degrees % 360.0F;
		if (wrapped >= 180.0F) {
			wrapped -= 360.0F;
		}
		if (wrapped < -180.0F) {
			wrapped += 360.0F;
		}
		return wrapped;
	}
}
