// Stand-in for Fabric API's ServerChunkEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Chunks of a server level being loaded and unloaded; fired by the level that does it. */
public final class ServerChunkEvents {

    private ServerChunkEvents() {
    }

    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (level, chunk, generated) -> {
                for (Load callback : callbacks) {
                    callback.onChunkLoad(level, chunk, generated);
                }
            });

    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (level, chunk) -> {
                for (Unload callback : callbacks) {
                    callback.onChunkUnload(level, chunk);
                }
            });

    @FunctionalInterface
    public interface Load {
        /** {@code generated} is true for a chunk made new rather than read from disk. */
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }
}
