// Stand-in for Minecraft's ParticleOptions (the game cannot be had here).
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
}
