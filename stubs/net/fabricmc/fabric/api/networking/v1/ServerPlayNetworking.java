// Stand-in for Fabric API's ServerPlayNetworking (Fabric API cannot be had here).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Payloads between the server and its players while they play. */
public final class ServerPlayNetworking {

    private ServerPlayNetworking() {
    }

    /** Receives payloads of {@code type} from every player; false if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return LocalConnection.SERVER_PLAY.register(type, handler);
    }

    /** Sends {@code payload} to {@code player}; a player with no open connection gets nothing. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        LocalConnection connection = LocalConnection.of(player);
        if (connection != null) {
            connection.sendToClient(payload);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {
    }
}
