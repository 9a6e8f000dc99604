// Stand-in for Minecraft's HitResult (the game cannot be had here).
package net.minecraft.world.phys;

/** Where a ray (the player's look) met something, or missed. */
public abstract class HitResult {
	protected final Vec3 location;

	protected HitResult(Vec3 location) {
		this.location = location;
	}

	public Vec3 getLocation() {
		return location;
	}

	public abstract Type getType();

	/**
	 * Lacks the game's ENTITY value.
	 */
	public enum Type {
		MISS,
		BLOCK
	}
}
