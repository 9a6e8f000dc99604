// Stand-in for Minecraft's RenderTarget (the game cannot be had here): a colour and an optional depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;
    private final String label;

    protected RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        this.width = width;
        this.height = height;
        colorTexture = RenderSystem.getDevice().createTexture(() -> label + " / Color", TextureFormat.RGBA8, width, height);
        colorTextureView = RenderSystem.getDevice().createTextureView(colorTexture);
        if (useDepth) {
            depthTexture = RenderSystem.getDevice().createTexture(() -> label + " / Depth", TextureFormat.DEPTH32, width, height);
            depthTextureView = RenderSystem.getDevice().createTextureView(depthTexture);
        }
    }

    /**
     * Views are dropped without close() and with no render-thread check; the game's RenderTarget
     * closes each view too and asserts it runs on the render thread.
     */
    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTexture.close();
            colorTexture = null;
            colorTextureView = null;
        }
        if (depthTexture != null) {
            depthTexture.close();
            depthTexture = null;
            depthTextureView = null;
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
