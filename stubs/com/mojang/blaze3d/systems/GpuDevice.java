// Stand-in for Minecraft's GpuDevice (the game cannot be had here): makes buffers, textures and samplers that hold
// their description and bytes but live on no GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    /**
     * Copies the data's remaining bytes into a buffer object held in memory; unlike Minecraft's
     * device, no GPU buffer is created.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label.get(), usage, data.remaining());
        buffer.write(0, data);
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, TextureFormat format, int width, int height) {
        return new GpuTexture(label.get(), format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuSampler createSampler(AddressMode addressMode, FilterMode filter) {
        return new GpuSampler(addressMode, filter);
    }
}
