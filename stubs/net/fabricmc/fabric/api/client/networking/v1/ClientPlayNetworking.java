// Stand-in for Fabric API's ClientPlayNetworking (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payloads between the client and the server it plays on. */
public final class ClientPlayNetworking {

    private ClientPlayNetworking() {
    }

    /** Receives payloads of {@code type} from the server; false if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return LocalConnection.CLIENT_PLAY.register(type, handler);
    }

    /** Sends {@code payload} to the server; only while in a world (a connection that has closed drops it). */
    public static void send(CustomPacketPayload payload) {
        if (Minecraft.getInstance().getConnection() == null) {
            throw new IllegalStateException("Cannot send a payload while not playing on a server");
        }
        LocalConnection connection = LocalConnection.client();
        if (connection != null) {
            connection.sendToServer(payload);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public record Context(Minecraft client, PacketSender responseSender) {
    }
}
