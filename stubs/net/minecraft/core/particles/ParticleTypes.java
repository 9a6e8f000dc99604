// Stand-in for Minecraft's ParticleTypes (the game cannot be had here).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(Identifier.withDefaultNamespace("happy_villager"));

	private ParticleTypes() {
	}
}
