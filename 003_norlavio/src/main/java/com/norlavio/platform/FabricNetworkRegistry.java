/*
 * Records each registered message type in one id-keyed route table shared by both directions, so
 * an id can be used once. Each type's version is filed under a direction-prefixed key in a sorted
 * map that protocols() exposes. Server-bound routes also get a Fabric global receiver that decodes
 * on arrival and runs the handler on the server thread; client-bound routes are only listed for
 * clientRoutes(). encode looks a payload's route up by type id and writes it into a fresh buffer.
 */
package com.norlavio.platform;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class FabricNetworkRegistry implements NetworkRegistry {

  public record Route<T extends Message>(
      Message.Type<T> type, StreamCodec<? super NetworkBuffer, T> codec,
      BiConsumer<T, Context> handler) {
    public T decode(class_2540 buffer) {
      // Inbound payloads over 1048576 bytes are rejected before decoding, and leftover bytes after
      // decoding are rejected too, so a codec must consume the whole payload.
      if (buffer.readableBytes() > 1048576) throw new IllegalArgumentException("Payload too large");
      T message = codec.decode(new NetworkBuffer(buffer));
      if (buffer.isReadable()) throw new IllegalArgumentException("Trailing payload data");
      return message;
    }
  }

  private final List<Route<?>> clients = new ArrayList<>();
  private final Map<class_2960, Route<?>> routes = new HashMap<>();
  /**
   * Sorted, so the map's text form that FabricProtocol hashes depends only on its keys and values,
   * not on registration order.
   */
  private final SortedMap<String, String> versions = new TreeMap<>();

  public List<Route<?>> clientRoutes() { return List.copyOf(clients); }

  public SortedMap<String, String> protocols() { return Collections.unmodifiableSortedMap(versions); }

  @Override
  public Registrar registrar(String version) {
    return new Registrar() {
      @Override
      public <T extends Message> void playToServer(Message.Type<T> type,
                                                   StreamCodec<? super NetworkBuffer, T> codec,
                                                   BiConsumer<T, Context> handler) {
        Route<T> route = add(type, codec, handler, version, "C2S:");
        // A false return means the id already has a receiver, which is treated as a duplicate.
        if (!ServerPlayNetworking.registerGlobalReceiver(type.id(), (server, player, network, buffer, sender) -> {
          // Decoding runs in the callback before scheduling, so a bad payload throws there; only
          // the decoded message reaches the server thread.
          T message = route.decode(buffer);
          server.execute(() -> handler.accept(message, () -> player));
        })) throw new IllegalStateException("Duplicate payload " + type.id());
      }

      @Override
      public <T extends Message> void playToClient(Message.Type<T> type,
                                                   StreamCodec<? super NetworkBuffer, T> codec,
                                                   BiConsumer<T, Context> handler) {
        clients.add(add(type, codec, handler, version, "S2C:"));
      }
    };
  }

  private <T extends Message> Route<T> add(Message.Type<T> type, StreamCodec<? super NetworkBuffer, T> codec,
                                           BiConsumer<T, Context> handler, String version, String direction) {
    Route<T> route = new Route<>(type, codec, handler);
    if (routes.putIfAbsent(type.id(), route) != null) throw new IllegalArgumentException("Duplicate payload");
    versions.put(direction + type.id(), version);
    return route;
  }

  @SuppressWarnings("unchecked")
  public class_2540 encode(Message payload) {
    Route<Message> route = (Route<Message>)routes.get(payload.type().id());
    if (route == null) throw new IllegalArgumentException("Unknown payload");
    NetworkBuffer buffer = new NetworkBuffer(Unpooled.buffer());
    try {
      route.codec().encode(buffer, payload);
      if (buffer.readableBytes() > 1048576) throw new IllegalArgumentException("Payload too large");
      // On success the caller owns the returned buffer; a failure in encoding or in the size check
      // releases it first.
      return buffer;
    } catch (RuntimeException ex) { buffer.release(); throw ex; }
  }
}
