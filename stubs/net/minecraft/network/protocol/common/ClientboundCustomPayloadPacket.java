// Stand-in for Minecraft's ClientboundCustomPayloadPacket, the packet that carries a custom payload to the client (the game cannot be had here).
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
