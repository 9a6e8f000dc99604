/*
 * Sends a payload to one player only when its encoded size fits its channel's limit. Otherwise it
 * logs the payload id, player name, size and limit, and drops the payload.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.VersionBridge;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPackets {
    private ServerPackets() {
    }

    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        // Encodes the payload once just to measure it, using the player's registries. The channel
        // encodes it again when it actually sends.
        int size = VigenereNetworkRegistry.encodedSize(payload, player.method_56673());
        int limit = VigenereNetworkRegistry.limit(payload);
        if (size > limit) {
            NorlaVio.LOGGER.error(
                    "Not sending {} to {}: {} bytes is over its limit of {}",
                    payload.method_56479().comp_2242(), VersionBridge.name(player.method_7334()),
                    size, limit);
            return;
        }
        VigenereNetworkRegistry.sendTo(player, payload);
    }
}
