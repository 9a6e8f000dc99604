// Stand-in for Minecraft's WorldBorder (the game cannot be had here).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square a level's blocks may be changed in: 59,999,968 blocks wide around 0, 0. */
public class WorldBorder {
    /**
     * Fixed here; Minecraft's border can be moved and resized.
     */
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half
                && pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
    }
}
