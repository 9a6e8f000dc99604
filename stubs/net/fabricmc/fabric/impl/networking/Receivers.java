// Stand-in for Fabric API's table of global payload receivers (Fabric API cannot be had here).
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The receivers of one side and phase, by payload type; one receiver per type. */
public final class Receivers<H> {

    private final Map<Identifier, H> handlers = new ConcurrentHashMap<>();

    /** False if the type already has a receiver. */
    public boolean register(CustomPacketPayload.Type<?> type, H handler) {
        return handlers.putIfAbsent(type.id(), handler) == null;
    }

    /** The receiver of the type {@code id}, or null. */
    public H get(Identifier id) {
        return handlers.get(id);
    }

    /** The types this side can receive, as a connection announces them to the other side. */
    public Set<Identifier> ids() {
        return Set.copyOf(handlers.keySet());
    }
}
