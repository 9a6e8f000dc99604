// Stand-in for Minecraft's Biome (the game cannot be had here).
package net.minecraft.world.level.biome;

/** A kind of land and climate. Levels here have no biomes of their own; tints are resolved against one. */
public final class Biome {
}
