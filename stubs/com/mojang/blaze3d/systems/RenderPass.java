// Stand-in for Minecraft's blaze3d RenderPass (the game cannot be had here): counts what it is asked to draw.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    private void open() {
        if (closed) {
            throw new IllegalStateException("Render pass " + label + " is closed");
        }
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    /**
     * Texture, uniform and buffer bindings only check that the pass is open and are then dropped,
     * unlike Minecraft's pass.
     */
    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        open();
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
    }

    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        open();
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        open();
    }

    /**
     * Draws nothing and ignores its arguments; it only checks for an open pass with a pipeline
     * set.
     */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        draw();
    }

    private void draw() {
        open();
        if (pipeline == null) {
            throw new IllegalStateException("No pipeline set in render pass " + label);
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
