// Stand-in for Fabric API's ServerConfigurationNetworking (Fabric API cannot be had here).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Payloads between the server and a joining client, before it plays. */
public final class ServerConfigurationNetworking {

    private ServerConfigurationNetworking() {
    }

    /** Receives payloads of {@code type} from every joining client; false if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPacketHandler<T> handler) {
        return LocalConnection.SERVER_CONFIGURATION.register(type, handler);
    }

    /** True if the client of {@code handler} said it can receive payloads of {@code type}. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.of(handler);
        return connection != null && connection.clientReceivesConfiguration(type.id());
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload came from. */
    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener,
            PacketSender responseSender) {
    }
}
