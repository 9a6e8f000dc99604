/*
 * Makes login depend on both sides holding the same network protocol table. The fingerprint is a
 * SHA-256 hex digest of a fixed prefix plus the registry's sorted protocol map. register sends
 * each logging-in connection a fresh random challenge with that fingerprint and disconnects it
 * unless the reply echoes both exactly. PENDING holds one challenge per connection between query
 * start and reply or disconnect.
 */
package com.norlavio.platform;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3248;

public final class FabricProtocol {

  public static final class_2960 ID = new class_2960("norlavio:protocol");
  private static final Map<class_3248, UUID> PENDING = new ConcurrentHashMap<>();

  private FabricProtocol() {}

  public static String fingerprint(FabricNetworkRegistry registry) {
    // SHA-256 is an algorithm every Java platform must provide, so the checked exception is only
    // rethrown unchecked.
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
          .digest(("1.20.1:" + registry.protocols()).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  // Login query: the client must echo the challenge and the same protocol fingerprint, or it is disconnected.
  public static void register(FabricNetworkRegistry registry) {
    String expected = fingerprint(registry);
    ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> {
      UUID challenge = UUID.randomUUID();
      PENDING.put(handler, challenge);
      class_2540 buffer = new class_2540(Unpooled.buffer());
      buffer.method_10797(challenge);
      // A SHA-256 digest is 64 hex characters, exactly the length limit written here and read back
      // below.
      buffer.method_10788(expected, 64);
      sender.sendPacket(ID, buffer);
    });
    ServerLoginNetworking.registerGlobalReceiver(ID, (server, handler, understood, buffer, synchronizer, sender) -> {
      // Removing the challenge lets it answer a single reply; a reply with no pending challenge
      // fails.
      UUID challenge = PENDING.remove(handler);
      boolean valid = false;
      try {
        // Any read error counts as invalid instead of escaping the callback.
        valid = understood && challenge != null && buffer.readableBytes() <= 256
            && challenge.equals(buffer.method_10790()) && expected.equals(buffer.method_10800(64))
            && !buffer.isReadable();
      } catch (RuntimeException ignored) {}
      if (!valid) synchronizer.waitFor(server.method_20493(() -> handler.method_14380(
          class_2561.method_43470("Simple Schematics is required with matching versions on both sides."))));
    });
    ServerLoginConnectionEvents.DISCONNECT.register((handler, server) -> PENDING.remove(handler));
  }
}
