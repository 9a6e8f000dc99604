// Stand-in for Minecraft's OverlayTexture (the game cannot be had here).
package net.minecraft.client.renderer.texture;

/** The hurt and flash overlay of entities, addressed by packed texel coordinates. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
