// Stand-in for Fabric API's AltModelBlockRenderer (Fabric API cannot be had here). Drawing does nothing.
package net.fabricmc.fabric.api.client.renderer.v1.render;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Tesselates block models into a quad emitter. */
public final class AltModelBlockRenderer {

    /** Made by {@code Renderer.altModelBlockRenderer}; its settings shape quads, and none are made here. */
    public AltModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
    }

    /** Model quads are GPU data, which this stand-in has none of: no quad is emitted. */
    public void tesselateBlock(QuadEmitter emitter, float originX, float originY, float originZ, BlockAndTintGetter view,
            BlockPos pos, BlockState state, BlockStateModel model, long seed) {
    }
}
