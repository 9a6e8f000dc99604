// Stand-in for Fabric API's ClientPlayConnectionEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client's connection while it plays on a server. */
public final class ClientPlayConnectionEvents {

    private ClientPlayConnectionEvents() {
    }

    /** When the client is in the world and payloads can be sent to the server. */
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            callbacks -> (handler, sender, client) -> {
                for (Join callback : callbacks) {
                    callback.onPlayReady(handler, sender, client);
                }
            });

    /** When the connection closes while playing. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, client) -> {
                for (Disconnect callback : callbacks) {
                    callback.onPlayDisconnect(handler, client);
                }
            });

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
