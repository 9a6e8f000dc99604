// Stand-in for Minecraft's ChunkStatus (the game cannot be had here).
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated. Chunks here are generated whole at once, so only FULL exists. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
