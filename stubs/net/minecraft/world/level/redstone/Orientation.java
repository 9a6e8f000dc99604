// Stand-in for Minecraft's Orientation (the game cannot be had here).
package net.minecraft.world.level.redstone;

/**
 * The direction a redstone update travels in. Updates here carry none (null), as vanilla
 * updates do outside the experimental redstone.
 */
public final class Orientation {
    private Orientation() {
    }
}
