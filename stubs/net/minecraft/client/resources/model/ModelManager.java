// Stand-in for Minecraft's ModelManager (the game cannot be had here).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/** The loaded block and fluid models. */
public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
    private final FluidStateModelSet fluidStateModels = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModels;
    }
}
