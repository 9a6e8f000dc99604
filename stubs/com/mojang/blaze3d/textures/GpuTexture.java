// Stand-in for Minecraft's GpuTexture (the game cannot be had here): a texture with no GPU memory.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    public GpuTexture(String label, TextureFormat format, int width, int height) {
    }

    @Override
    public void close() {
    }
}
