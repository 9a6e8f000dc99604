package com.norlavio.platform;

import com.norlavio.neoforge.NorlaVio;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/// Sends payloads to players through {@link VigenereNetworkRegistry}.
public final class ServerPackets {
    private ServerPackets() { }

    /// Encodes the payload first and logs and drops it instead of sending when it is over
    /// its channel's limit.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The payload is encoded here just to measure it. It throws if the payload type was never
        // registered.
        int size = VigenereNetworkRegistry.encodedSize(payload, player.registryAccess());
        int limit = VigenereNetworkRegistry.limit(payload);
        // A payload exactly at the limit is still sent.
        if (size > limit) {
            NorlaVio.LOGGER.error(
                    "Not sending {} to {}: {} bytes is over its limit of {}",
                    payload.type().id(), player.getGameProfile().name(), size, limit);
            return;
        }
        VigenereNetworkRegistry.sendTo(player, payload);
    }

}
