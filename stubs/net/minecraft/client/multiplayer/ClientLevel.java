// Stand-in for Minecraft's ClientLevel (the game cannot be had here): the client's copy of a dimension. With the
// integrated server in the same process, its blocks are the server level's own chunks, read directly.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final Level server;

    public ClientLevel(ClientPacketListener connection, Level server) {
        super(server.dimension(), connection.registryAccess(), true);
        this.server = server;
    }

    @Override
    public ChunkSource getChunkSource() {
        return server.getChunkSource();
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public WorldBorder getWorldBorder() {
        // The server level's own border, where the game keeps a separate client copy.
        return server.getWorldBorder();
    }
}
