// Stand-in for Minecraft's blaze3d RenderPass (the game cannot be had here): counts what it is asked to draw.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPass implements com.mojang.renderpearl.api.commands.RenderPass, AutoCloseable {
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

    @Override
    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    @Override
    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        open();
    }

    @Override
    public void setUniform(String name, GpuBufferSlice slice) {
        open();
    }

    @Override
    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        open();
    }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        open();
    }

    @Override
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
