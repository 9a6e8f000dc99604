// Stand-in for Minecraft's ColorResolver (the game cannot be had here).
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** The tint a biome gives at a place, such as the colour of grass. */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
