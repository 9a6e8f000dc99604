// Stand-in for Minecraft's TextureTarget (the game cannot be had here).
package com.mojang.blaze3d.pipeline;

/** An off-screen render target of a given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        resize(width, height);
    }
}
