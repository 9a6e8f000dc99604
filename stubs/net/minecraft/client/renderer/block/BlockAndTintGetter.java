// Stand-in for Minecraft's BlockAndTintGetter (the game cannot be had here).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks with their light, face shading and biome tints: what block models are built from. */
public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shaded);

    LevelLightEngine getLightEngine();

    int getBlockTint(BlockPos pos, ColorResolver resolver);

    int getBrightness(LightLayer layer, BlockPos pos);

    default int getRawBrightness(BlockPos pos, int skyDarkening) {
        return getLightEngine().getRawBrightness(pos, skyDarkening);
    }
}
