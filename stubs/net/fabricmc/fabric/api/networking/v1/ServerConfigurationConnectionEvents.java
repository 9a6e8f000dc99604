// Stand-in for Fabric API's ServerConfigurationConnectionEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** A client's configuration phase on the server. */
public final class ServerConfigurationConnectionEvents {

    private ServerConfigurationConnectionEvents() {
    }

    /** When configuration starts, before the game's own tasks are added; callbacks may add tasks. */
    public static final Event<Configure> BEFORE_CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            callbacks -> (handler, server) -> {
                for (Configure callback : callbacks) {
                    callback.onSendConfiguration(handler, server);
                }
            });

    /** When a connection closes during configuration. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, server) -> {
                for (Disconnect callback : callbacks) {
                    callback.onConfigureDisconnect(handler, server);
                }
            });

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
