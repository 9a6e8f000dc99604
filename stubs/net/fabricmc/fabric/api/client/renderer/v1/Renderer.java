// Stand-in for Fabric API's Renderer (Fabric API cannot be had here). Drawing does nothing.
package net.fabricmc.fabric.api.client.renderer.v1;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.Direction;

/** The renderer that block models are tesselated with. */
public final class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer get() {
        return INSTANCE;
    }

    public AltModelBlockRenderer altModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
        return new AltModelBlockRenderer(ambientOcclusion, cull, colors);
    }

    /**
     * An emitter that would hand each quad emitted into it to {@code consumer}; here no quad is ever
     * emitted (see {@link AltModelBlockRenderer#tesselateBlock}), so the consumer is never called.
     */
    public QuadEmitter quadEmitter(Consumer<QuadEmitter> consumer) {
        return new Emitter();
    }

    private static final class Emitter implements QuadEmitter {
        /** No quad is ever current. */
        @Override
        public Direction cullFace() {
            return null;
        }

        /** Vertices go to the GPU, which this stand-in has none of. */
        @Override
        public void buffer(int overlay, VertexConsumer out) {
        }
    }
}
