// Stand-in for Minecraft's SoundType (the game cannot be had here).
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Holds no volume or break, step, hit and fall sounds, unlike the game's.
 */
public class SoundType {
	public static final SoundType STONE = new SoundType("stone", 1.0F);
	public static final SoundType WOOD = new SoundType("wood", 1.0F);
	public static final SoundType GRASS = new SoundType("grass", 1.0F);
	public static final SoundType SAND = new SoundType("sand", 1.0F);

	private final float pitch;
	private final SoundEvent placeSound;

	private SoundType(String material, float pitch) {
		this.pitch = pitch;
		this.placeSound = new SoundEvent(Identifier.withDefaultNamespace("block." + material + ".place"));
	}

	public float getPitch() {
		return pitch;
	}

	public SoundEvent getPlaceSound() {
		return placeSound;
	}
}
