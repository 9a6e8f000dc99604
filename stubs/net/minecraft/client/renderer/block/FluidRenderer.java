// Stand-in for Minecraft's FluidRenderer (the game cannot be had here): fluids give no geometry, as their models
// are not loaded.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    public FluidRenderer(FluidStateModelSet models) {
    }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState,
                          FluidState fluidState) {
    }

    /** Where the vertices of each layer go. */
    @FunctionalInterface
    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
