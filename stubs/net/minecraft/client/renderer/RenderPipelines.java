// Stand-in for Minecraft's RenderPipelines (the game cannot be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** The pipelines the game draws with. */
public final class RenderPipelines {
    public static final RenderPipeline TRANSLUCENT = pipeline("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline TRANSLUCENT_MOVING_BLOCK = pipeline("translucent_moving_block",
            DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline ENTITY_TRANSLUCENT = pipeline("entity_translucent", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline LINES = pipeline("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH,
            VertexFormat.Mode.LINES, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline DEBUG_FILLED_BOX = pipeline("debug_filled_box", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLE_STRIP, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED = pipeline("gui_textured", DefaultVertexFormat.POSITION_TEX_COLOR,
            VertexFormat.Mode.QUADS, BlendFunction.TRANSLUCENT);

    private RenderPipelines() {
    }

    /**
     * Here a pipeline holds only an id, vertex format, draw mode and blend; the game's pipelines
     * also name their vertex and fragment shaders.
     */
    private static RenderPipeline pipeline(String name, VertexFormat format, VertexFormat.Mode mode, BlendFunction blend) {
        return new RenderPipeline(Identifier.withDefaultNamespace("pipeline/" + name), format, mode, blend);
    }
}
