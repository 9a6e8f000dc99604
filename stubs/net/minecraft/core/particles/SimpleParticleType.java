// Stand-in for Minecraft's SimpleParticleType (the game cannot be had here).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A particle kind without settings: the kind is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	SimpleParticleType(Identifier id) {
		super(id);
	}
}
