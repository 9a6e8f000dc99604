// Stand-in for Fabric API's ClientConfigurationConnectionEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** The client's configuration phase when joining a server. */
public final class ClientConfigurationConnectionEvents {

    private ClientConfigurationConnectionEvents() {
    }

    /** When configuration starts, before any payload arrives. */
    public static final Event<Init> INIT = EventFactory.createArrayBacked(Init.class,
            callbacks -> (handler, client) -> {
                for (Init callback : callbacks) {
                    callback.onConfigurationInit(handler, client);
                }
            });

    /** When the server has finished configuring the client, before play starts. */
    public static final Event<Complete> COMPLETE = EventFactory.createArrayBacked(Complete.class,
            callbacks -> (handler, client) -> {
                for (Complete callback : callbacks) {
                    callback.onConfigurationComplete(handler, client);
                }
            });

    @FunctionalInterface
    public interface Init {
        void onConfigurationInit(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
