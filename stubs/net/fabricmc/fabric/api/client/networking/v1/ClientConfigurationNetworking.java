// Stand-in for Fabric API's ClientConfigurationNetworking (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payloads between the client and a server it is joining, before it plays. */
public final class ClientConfigurationNetworking {

    private ClientConfigurationNetworking() {
    }

    /** Receives payloads of {@code type} while joining; false if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        return LocalConnection.CLIENT_CONFIGURATION.register(type, handler);
    }

    /** The sender of the connection being configured. */
    public static PacketSender getSender() {
        LocalConnection connection = LocalConnection.client();
        if (connection == null || !connection.configuring()) {
            throw new IllegalStateException("The client is not in the configuration phase");
        }
        return connection.clientSender();
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public record Context(Minecraft client, PacketSender responseSender) {
    }
}
