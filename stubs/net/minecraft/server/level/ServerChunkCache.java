// Stand-in for Minecraft's ServerChunkCache (the game cannot be had here).
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The chunks of a server level. A chunk is generated flat (the level's layers from the bottom up),
 * with what was saved of it put back, and loaded when something asks for it or a player comes
 * within {@link #VIEW_DISTANCE}; loaded chunks all tick and stay loaded until the server stops.
 * {@link #save()} writes each changed chunk to region/&lt;dimension&gt;/c.&lt;x&gt;.&lt;z&gt;.nbt in the world folder.
 * Loading and unloading fire Fabric's ServerChunkEvents, as Fabric API does in the game.
 */
public class ServerChunkCache extends ChunkSource {
    /**
     * Fixed at six chunks here, while the game takes the view distance from the server's settings.
     */
    public static final int VIEW_DISTANCE = 6;

    private final ServerLevel level;
    private final List<BlockState> layers;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this, true, true);

    public ServerChunkCache(ServerLevel level, List<BlockState> layers) {
        this.level = level;
        this.layers = layers;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean requireChunk) {
        LevelChunk chunk = loaded.get(ChunkPos.pack(x, z));
        if (chunk != null || !requireChunk) return chunk;
        // Every chunk is built flat from the layers here, where the game runs the dimension's
        // world generator.
        chunk = new LevelChunk(level, new ChunkPos(x, z), layers);
        Path file = file(chunk.getPos());
        try {
            if (Files.exists(file)) chunk.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded.put(ChunkPos.pack(x, z), chunk);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, true);
        return chunk;
    }

    /** Loaded chunks tick. */
    public boolean isPositionTicking(long chunkPos) {
        return loaded.containsKey(chunkPos);
    }

    public List<LevelChunk> getLoadedChunks() {
        return List.copyOf(loaded.values());
    }

    /** Loads the chunks around each player. */
    public void tick() {
        for (ServerPlayer player : level.players()) {
            ChunkPos centre = player.chunkPosition();
            for (int x = centre.x() - VIEW_DISTANCE; x <= centre.x() + VIEW_DISTANCE; x++) {
                for (int z = centre.z() - VIEW_DISTANCE; z <= centre.z() + VIEW_DISTANCE; z++) {
                    getChunk(x, z, ChunkStatus.FULL, true);
                }
            }
        }
    }

    /** Writes each loaded chunk that differs from the generated one, and removes the file of one that no longer does. */
    public void save() {
        try {
            for (LevelChunk chunk : loaded.values()) {
                Path file = file(chunk.getPos());
                CompoundTag tag = chunk.save();
                if (tag == null) {
                    Files.deleteIfExists(file);
                    continue;
                }
                Files.createDirectories(file.getParent());
                // One file per chunk here, whereas the game packs chunks together into region
                // files.
                NbtIo.writeCompressed(tag, file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(ChunkPos pos) {
        Identifier dimension = level.dimension().identifier();
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("region").resolve(dimension.getNamespace())
                .resolve(dimension.getPath()).resolve("c." + pos.x() + "." + pos.z() + ".nbt");
    }

    /** Unloads every chunk, as when the server stops. */
    public void unloadAll() {
        List<LevelChunk> chunks = new ArrayList<>(loaded.values());
        loaded.clear();
        for (LevelChunk chunk : chunks) ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }
}
