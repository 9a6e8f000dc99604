/*
 * Holds the mod's single network and a route for each registered payload id, pairing its channel
 * with its codec. Registrars open channels on that network and record routes. The static helpers
 * find a route from the payload's own type id in order to send, measure or decode. create must run
 * once before any static helper, because they reach the instance through get, which throws until
 * then.
 */
package com.norlavio.platform;

import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class VigenereNetworkRegistry implements NetworkRegistry {
    public static final String PROTOCOL = "12";

    /**
     * Set once by create. It is volatile so that get sees it from any thread.
     */
    private static volatile VigenereNetworkRegistry instance;

    private final VNetwork network;
    private final String modId;
    private final Map<class_2960, Route<?>> routes = new ConcurrentHashMap<>();

    /**
     * Pairing the codec with the channel lets sizes be measured and raw bytes decoded without
     * going through the channel.
     */
    private record Route<T extends class_8710>(
            VChannel<T> channel,
            class_9139<? super class_9129, T> codec
    ) {
    }

    private VigenereNetworkRegistry(String modId) {
        this.modId = modId;
        this.network = VNetwork.create(modId, PROTOCOL);
    }

    /**
     * Synchronized so two racing calls cannot both build a network; a second call throws
     * IllegalStateException.
     */
    public static synchronized VigenereNetworkRegistry create(String modId) {
        if (instance != null) {
            throw new IllegalStateException("Simple Schematics' network was already created");
        }
        return instance = new VigenereNetworkRegistry(modId);
    }

    static VigenereNetworkRegistry get() {
        VigenereNetworkRegistry made = instance;
        if (made == null) {
            throw new IllegalStateException("Simple Schematics' network is not created yet");
        }
        return made;
    }

    public VNetwork network() {
        return network;
    }

    @Override
    public NetworkRegistry.Registrar registrar(String version) {
        return new NetworkRegistry.Registrar() {
            @Override
            public <T extends class_8710> void playToServer(class_8710.class_9154<T> type,
                                                            class_9139<? super class_9129, T> codec,
                                                            BiConsumer<T, NetworkRegistry.Context> handler) {
                // Server-bound handlers get a context whose player is the sender reported by the
                // channel.
                add(type, codec, network.playToServer(name(type),
                        codec::encode, codec::decode, (payload, player) -> handler.accept(
                                payload, () -> player)));
            }

            @Override
            public <T extends class_8710> void playToClient(class_8710.class_9154<T> type,
                                                            class_9139<? super class_9129, T> codec,
                                                            BiConsumer<T, NetworkRegistry.Context> handler) {
                VChannel<T> channel = network.playToClient(name(type),
                        codec::encode, codec::decode);
                // Client-bound handlers get a context that always answers with a null player.
                channel.receive(payload -> handler.accept(payload, () -> null));
                add(type, codec, channel);
            }
        };
    }

    /**
     * Only ids in this mod's namespace are accepted, and the channel name is the id's path. For
     * example, with modId x the id x:ping becomes ping, while y:ping throws.
     */
    private String name(class_8710.class_9154<?> type) {
        if (!type.comp_2242().method_12836().equals(modId)) {
            throw new IllegalArgumentException(
                    type.comp_2242() + " is not a " + modId + " payload");
        }
        return type.comp_2242().method_12832();
    }

    private <T extends class_8710> void add(class_8710.class_9154<T> type,
                                            class_9139<? super class_9129, T> codec,
                                            VChannel<T> channel) {
        // putIfAbsent stores the route and detects a repeated id in one atomic step; a repeat
        // throws.
        if (routes.putIfAbsent(type.comp_2242(), new Route<>(channel, codec)) != null) {
            throw new IllegalArgumentException("Duplicate payload " + type.comp_2242());
        }
    }

    /**
     * Sending, measuring or decoding an unregistered payload id throws here.
     */
    private Route<?> route(class_2960 id) {
        Route<?> route = routes.get(id);
        if (route == null) {
            throw new IllegalArgumentException("Unregistered payload " + id);
        }
        return route;
    }

    public static void sendTo(class_3222 player, class_8710 payload) {
        sendTo(get().route(payload.method_56479().comp_2242()), player, payload);
    }

    /**
     * The cast is unchecked. The route was found by this payload's own id, so its type parameter
     * is taken to match the payload.
     */
    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void sendTo(Route<T> route, class_3222 player,
                                                      class_8710 payload) {
        route.channel().sendTo(player, (T) payload);
    }

    public static void sendToServer(class_8710 payload) {
        sendToServer(get().route(payload.method_56479().comp_2242()), payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void sendToServer(Route<T> route, class_8710 payload) {
        route.channel().sendToServer((T) payload);
    }

    public static boolean serverHasMod() {
        return get().network.serverHasMod();
    }

    public static int limit(class_8710 payload) {
        return get().route(payload.method_56479().comp_2242()).channel().limit();
    }

    public static int encodedSize(class_8710 payload, class_5455 registries) {
        return encodedSize(get().route(payload.method_56479().comp_2242()), payload, registries);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> int encodedSize(Route<T> route, class_8710 payload,
                                                          class_5455 registries) {
        // Encodes into a fresh heap buffer and reports its readable bytes as the size. For
        // example, a codec that writes one int and one byte gives 5. The buffer is released even
        // when encoding throws.
        class_9129 buffer = new class_9129(Unpooled.buffer(), registries);
        try {
            route.codec().encode(buffer, (T) payload);
            return buffer.readableBytes();
        } finally {
            buffer.release();
        }
    }

    /**
     * Decodes raw bytes with the codec registered for id and returns the payload untyped. An
     * unknown id throws, and the wrapped buffer is released on success and on failure.
     */
    public static Object decode(class_2960 id, byte[] bytes, class_5455 registries) {
        class_9129 buffer = new class_9129(Unpooled.wrappedBuffer(bytes), registries);
        try {
            return get().route(id).codec().decode(buffer);
        } finally {
            buffer.release();
        }
    }
}
