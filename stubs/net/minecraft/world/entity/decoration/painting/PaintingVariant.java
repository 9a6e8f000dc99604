// Stand-in for Minecraft's PaintingVariant (the game cannot be had here).
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.resources.Identifier;

/** A painting's picture: its size in blocks and its texture. */
public record PaintingVariant(int width, int height, Identifier assetId) {
}
