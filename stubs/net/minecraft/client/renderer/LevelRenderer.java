// Stand-in for Minecraft's LevelRenderer (the game cannot be had here): draws no level.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** Sky and block light at a position, packed as the lightmap reads them; block light is none here. */
    public static int getLightColor(Level level, BlockPos pos) {
        int sky = level.getLightEngine().getRawBrightness(pos, 0);
        return sky << 20;
    }
}
