// Stand-in for Minecraft's ParticleType (the game cannot be had here).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A kind of particle, named by its id. */
public class ParticleType<T extends ParticleOptions> {
	private final Identifier id;

	ParticleType(Identifier id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
