// Stand-in for Minecraft's RenderType (the game cannot be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A way of drawing geometry: a pipeline with its textures; drawing a mesh with it does nothing. */
public abstract class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public abstract VertexFormat format();

    public abstract VertexFormat.Mode mode();

    /** Draws the mesh; here it is only released. */
    public void draw(MeshData mesh) {
        mesh.close();
    }

    public static RenderType translucentMovingBlock() {
        return new CompositeRenderType("translucent_moving_block", RenderPipelines.TRANSLUCENT_MOVING_BLOCK,
                new CompositeState(TextureState.BLOCKS));
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new CompositeRenderType("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT,
                new CompositeState(new TextureState(Optional.of(texture))));
    }

    @Override
    public String toString() {
        return name;
    }

    /** A render type made of a pipeline and a state. */
    public static final class CompositeRenderType extends RenderType {
        public final RenderPipeline renderPipeline;
        public final CompositeState state;

        CompositeRenderType(String name, RenderPipeline renderPipeline, CompositeState state) {
            super(name);
            this.renderPipeline = renderPipeline;
            this.state = state;
        }

        @Override
        public VertexFormat format() {
            return renderPipeline.getVertexFormat();
        }

        @Override
        public VertexFormat.Mode mode() {
            return renderPipeline.getVertexFormatMode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CompositeRenderType type && type.renderPipeline == renderPipeline
                    && type.state.equals(state);
        }

        @Override
        public int hashCode() {
            return renderPipeline.hashCode() * 31 + state.hashCode();
        }
    }

    /** The state a composite render type sets besides its pipeline: here, its texture. */
    public static final class CompositeState {
        public final TextureState textureState;

        CompositeState(TextureState textureState) {
            this.textureState = textureState;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CompositeState state && state.textureState.equals(textureState);
        }

        @Override
        public int hashCode() {
            return textureState.hashCode();
        }
    }

    /** The texture a render type samples, if any. */
    public record TextureState(Optional<Identifier> cutoutTexture) {
        static final TextureState BLOCKS = new TextureState(Optional.of(Identifier.withDefaultNamespace("textures/atlas/blocks.png")));
    }
}
