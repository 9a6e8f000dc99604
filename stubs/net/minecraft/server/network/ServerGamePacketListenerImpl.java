// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game cannot be had here).
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The connection of a player who plays; disconnecting takes the player out of the game. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        // The game also sends the reason to the client.
        server.getPlayerList().remove(player);
    }

    /** Why the player was disconnected, or null. */
    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
