// Stand-in for Minecraft's Heightmap (the game cannot be had here).
package net.minecraft.world.level.levelgen;

/** The height of each column of a chunk. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks a heightmap counts: WORLD_SURFACE counts every block that is not air. */
    public enum Types {
        WORLD_SURFACE
    }
}
