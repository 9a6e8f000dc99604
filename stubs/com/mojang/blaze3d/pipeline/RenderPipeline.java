// Stand-in for Minecraft's RenderPipeline (the game cannot be had here): a named set of GPU state, never compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Keeps only location, vertex format, mode and blend; the game's pipeline also holds shaders,
 * depth and cull state.
 */
public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final BlendFunction blendFunction;

    public RenderPipeline(Identifier location, VertexFormat vertexFormat, VertexFormat.Mode vertexFormatMode,
                          BlendFunction blendFunction) {
        this.location = location;
        this.vertexFormat = vertexFormat;
        this.vertexFormatMode = vertexFormatMode;
        this.blendFunction = blendFunction;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return vertexFormatMode;
    }

    public Optional<BlendFunction> getBlendFunction() {
        return Optional.ofNullable(blendFunction);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
