// Stand-in for Minecraft's DynamicTexture (the game cannot be had here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;

import java.util.function.Supplier;

/** A texture made from an image held in memory; uploading it only checks the image is still there, as no GPU takes it. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = RenderSystem.getDevice().createTexture(label, TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight());
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
        upload();
    }

    public void upload() {
        if (pixels == null) {
            throw new IllegalStateException("Uploading a closed dynamic texture");
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
