// Stand-in for Minecraft's BlockColors (the game cannot be had here): the tint of grass, leaves and water is
// computed from biome colour maps that are not loaded here, so no block is tinted.
package net.minecraft.client.color.block;

public class BlockColors {
}
