/*
 * Sends a payload only when the player's connection reports it can receive that id, encoding
 * through NorlaVio.NETWORK; otherwise nothing is sent.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.NorlaVio;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public final class ServerPackets {

  private ServerPackets() {}

  public static void sendToPlayer(class_3222 player, Message payload) {
    if (ServerPlayNetworking.canSend(player, payload.type().id()))
      ServerPlayNetworking.send(player, payload.type().id(), NorlaVio.NETWORK.encode(payload));
  }
}
