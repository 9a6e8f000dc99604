// Stand-in for Fabric API's PacketSender (Fabric API cannot be had here).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the other side of one connection. */
public interface PacketSender {

    void sendPacket(CustomPacketPayload payload);

    /** Ends the connection, giving {@code reason} to both sides. */
    void disconnect(Component reason);
}
