// Stand-in for Minecraft's LevelLightEngine (the game cannot be had here).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * The light of a level. No light is propagated here: every loaded position has full sky light
 * and no block light, so a position is as bright as the sky is after darkening.
 */
public class LevelLightEngine {
    protected final LightChunkGetter chunks;

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
    }

    /** The brighter of sky light less {@code skyDarkening} and block light. */
    public int getRawBrightness(BlockPos pos, int skyDarkening) {
        if (chunks.getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4) == null) return 0;
        // Even without skyLight; Minecraft then gives no sky light.
        return Math.max(0, 15 - skyDarkening);
    }
}
