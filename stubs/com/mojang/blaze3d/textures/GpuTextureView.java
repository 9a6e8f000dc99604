// Stand-in for Minecraft's GpuTextureView (the game cannot be had here).
package com.mojang.blaze3d.textures;

/** A view of a texture, as bound to a pass. */
public class GpuTextureView implements AutoCloseable {
    public GpuTextureView(GpuTexture texture) {
    }

    @Override
    public void close() {
    }
}
