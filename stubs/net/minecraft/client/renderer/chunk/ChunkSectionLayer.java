// Stand-in for Minecraft's ChunkSectionLayer (the game cannot be had here).
package net.minecraft.client.renderer.chunk;

/** The layer a section's geometry is drawn in. */
public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT,
    TRIPWIRE
}
