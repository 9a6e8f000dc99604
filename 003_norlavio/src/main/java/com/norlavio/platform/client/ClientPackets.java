/*
 * Sends one message to the server by encoding it through the shared network registry under the
 * payload id of its type.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.platform.Message;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ClientPackets {
    private ClientPackets() {
    }

    public static void sendToServer(Message message) {
        // When the server has not announced this channel, callers get an IllegalStateException and
        // must be ready to handle it.
        if (ClientPlayNetworking.canSend(message.type().id())) {
            ClientPlayNetworking.send(message.type().id(), NorlaVio.NETWORK.encode(message));
        } else {
            throw new IllegalStateException("Simple Schematics is required on this server");
        }
    }
}
