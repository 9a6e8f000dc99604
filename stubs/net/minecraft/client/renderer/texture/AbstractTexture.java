// Stand-in for Minecraft's AbstractTexture (the game cannot be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture known to the texture manager. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        return textureView;
    }

    @Override
    public void close() {
        if (texture != null) {
            texture.close();
            textureView.close();
            texture = null;
            textureView = null;
        }
    }
}
