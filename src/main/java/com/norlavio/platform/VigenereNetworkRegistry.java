/*
 * Wraps one VNetwork for the mod and tracks every registered payload type as a route of channel
 * plus codec, keyed by the payload's id. A registrar turns each type into a channel named by the
 * id's path and stores its route; the static helpers reach the single instance through get(), look
 * the route up by the payload's id, then send, measure the encoded size, read the channel limit or
 * decode. create() must run before any static helper, and a type must be registered before it is
 * sent, measured or decoded, or an exception is thrown.
 */
package com.norlavio.platform;

import com.norlavio.vlib.network.VChannel;
import com.norlavio.vlib.network.VNetwork;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** {@link NetworkRegistry} on a {@link VNetwork}, with static helpers for sending payloads. */
public final class VigenereNetworkRegistry implements NetworkRegistry {
    /// Protocol version handed to {@link VNetwork}.
    public static final String PROTOCOL = "12";

    /**
     * Volatile so get(), which takes no lock, sees the instance published by the synchronized
     * create().
     */
    private static volatile VigenereNetworkRegistry instance;

    private final String modId;
    private final VNetwork network;

    /**
     * Only reachable through create(), so one VNetwork exists for the mod.
     */
    private VigenereNetworkRegistry(String modId) {
        this.modId = modId;
        network = VNetwork.create(modId, PROTOCOL);
    }

    /// Creates the single instance; throws if it already exists.
    public static synchronized VigenereNetworkRegistry create(String modId) {
        // A second call throws instead of replacing the network and losing the routes already
        // registered.
        if (instance != null) {
            throw new IllegalStateException("Simple Schematics' network was already created");
        }
        return instance = new VigenereNetworkRegistry(modId);
    }

    static VigenereNetworkRegistry get() {
        // Read once into a local so the null check and the return use the same value.
        var made = instance;
        if (made == null) {
            throw new IllegalStateException("Simple Schematics' network is not created yet");
        }
        return made;
    }

    public VNetwork network() {
        return network;
    }

    /// The channel and codec registered for one payload type.
    private record Route<T extends CustomPacketPayload>(
            VChannel<T> channel, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { }

    /**
     * Full payload id to route; add() uses putIfAbsent so a second registration of one id throws.
     */
    private final Map<Identifier, Route<?>> routes = new ConcurrentHashMap<>();

    /**
     * Every registrar returned here shares this instance's network and routes map.
     */
    public Registrar registrar(String version) {
        return new Registrar() {
            @Override
            public <T extends CustomPacketPayload> void playToServer(
                    CustomPacketPayload.Type<T> type,
                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                    BiConsumer<T, Context> handler) {
                // name() checks the namespace before the channel is created; the sending player
                // from the channel becomes the context's player().
                add(type, codec, network.playToServer(
                        name(type), codec::encode, codec::decode,
                        (payload, player) -> handler.accept(payload, () -> player)));
            }

            @Override
            public <T extends CustomPacketPayload> void playToClient(
                    CustomPacketPayload.Type<T> type,
                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                    BiConsumer<T, Context> handler) {
                // Client-bound handlers get a context whose player() is null, matching the
                // contract in NetworkRegistry.Context.
                var channel = network.playToClient(
                        name(type), codec::encode, codec::decode);
                channel.receive(payload -> handler.accept(payload, () -> null));
                add(type, codec, channel);
            }
        };
    }

    /**
     * Channels are named by path alone, so an id "modid:x" becomes channel "x", while any other
     * namespace throws.
     */
    private String name(CustomPacketPayload.Type<?> type) {
        if (!type.id().getNamespace().equals(modId)) {
            throw new IllegalArgumentException(type.id() + " is not a " + modId + " payload");
        }
        return type.id().getPath();
    }

    private <T extends CustomPacketPayload> void add(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, VChannel<T> channel) {
        // putIfAbsent is atomic, so two concurrent registrations of one id cannot both succeed.
        if (routes.putIfAbsent(type.id(), new Route<>(channel, codec)) != null) {
            throw new IllegalArgumentException("Duplicate payload " + type.id());
        }
    }

    /**
     * Unknown ids fail here with the id in the message, so every static helper below fails the
     * same way.
     */
    private Route<?> route(Identifier id) {
        var route = routes.get(id);
        if (route == null) throw new IllegalArgumentException("Unregistered payload " + id);
        return route;
    }

    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        sendTo(get().route(payload.type().id()), player, payload);
    }

    /**
     * The generic helper binds T from the route so the channel accepts the payload as its own
     * type.
     */
    private static <T extends CustomPacketPayload> void sendTo(Route<T> route, ServerPlayer player,
            CustomPacketPayload payload) {
        route.channel().sendTo(player, cast(payload));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        sendToServer(get().route(payload.type().id()), payload);
    }

    private static <T extends CustomPacketPayload> void sendToServer(
            Route<T> route, CustomPacketPayload payload) {
        route.channel().sendToServer(cast(payload));
    }

    public static boolean serverHasMod() {
        return get().network.serverHasMod();
    }

    /**
     * The limit belongs to the channel; ServerPackets compares it with encodedSize before sending.
     */
    public static int limit(CustomPacketPayload payload) {
        return get().route(payload.type().id()).channel().limit();
    }

    public static int encodedSize(CustomPacketPayload payload, RegistryAccess registries) {
        return encodedSize(get().route(payload.type().id()), payload, registries);
    }

    private static <T extends CustomPacketPayload> int encodedSize(
            Route<T> route, CustomPacketPayload payload, RegistryAccess registries) {
        // The payload is encoded into a scratch buffer only to count bytes; a payload that writes
        // 40 bytes leaves 40 readable. The finally releases the buffer even if encoding throws.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            route.codec().encode(buffer, cast(payload));
            return buffer.readableBytes();
        } finally {
            buffer.release();
        }
    }

    /// Decodes the payload registered under {@code id} from raw bytes.
    public static Object decode(Identifier id, byte[] bytes, RegistryAccess registries) {
        // The wrapped buffer reads the given array directly; the decoded payload comes back as
        // Object because the route's type is not known here.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
        try {
            return get().route(id).codec().decode(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Erased at runtime, so nothing is checked here; the type only matters to the codec or channel
     * that receives the payload.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T cast(CustomPacketPayload payload) {
        return (T) payload;
    }

}
