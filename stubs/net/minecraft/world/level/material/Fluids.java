// Stand-in for Minecraft's Fluids (the game cannot be had here).
package net.minecraft.world.level.material;

import net.minecraft.world.item.Items;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid(null, true, () -> Items.AIR);
	/**
	 * Minecraft's flowing water gives a water bucket, not air.
	 */
	public static final Fluid FLOWING_WATER = new Fluid(null, false, () -> Items.AIR);
	public static final Fluid WATER = new Fluid(FLOWING_WATER, false, () -> Items.WATER_BUCKET);
	public static final Fluid FLOWING_LAVA = new Fluid(null, false, () -> Items.AIR);
	public static final Fluid LAVA = new Fluid(FLOWING_LAVA, false, () -> Items.LAVA_BUCKET);

	private Fluids() {
	}
}
