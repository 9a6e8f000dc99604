// Stand-in for Minecraft's renderpearl RenderPass (the game cannot be had here): the commands of one pass over a
// render target, recorded in order of use and never run on a GPU.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface RenderPass {
    void setPipeline(RenderPipeline pipeline);

    void bindTexture(String name, GpuTextureView texture, GpuSampler sampler);

    void setUniform(String name, GpuBufferSlice slice);

    void setVertexBuffer(int slot, GpuBuffer buffer);

    void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type);

    void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);
}
