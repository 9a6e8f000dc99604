package com.norlavio.vlib.network;

import com.norlavio.vlib.core.NetworkFingerprint;
import com.norlavio.vlib.core.NetworkHello;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mod's network registry: channels, fingerprints, handshake.
 *
 * <p>VNetwork is platform-free: everything a loader has to do lives behind
 * {@link Services} and {@link Transport}. The mod creates its network once
 * and adds its channels before the network is closed.
 *
 * @see VChannel
 */
public final class VNetwork {
    /** A to-server payload may carry at most this many content bytes. */
    public static final int TO_SERVER_LIMIT = 31743;

    /** A to-client payload may carry at most this many content bytes. */
    public static final int TO_CLIENT_LIMIT = 1047552;

    /**
     * The Minecraft version currently running. It is part of every
     * fingerprint, so different versions never agree on a network.
     */
    public static String minecraftLine() {
        return SharedConstants.getCurrentVersion().name();
    }

    private static final Logger LOG = LoggerFactory.getLogger(VNetwork.class);

    /**
     * Volatile because displayName and version read it without the class lock.
     */
    private static volatile Services services;
    /**
     * Guarded by the class lock; every static accessor is synchronized.
     */
    private static final Map<String, VNetwork> NETWORKS = new HashMap<>();

    private final String modId;
    private final String protocol;
    /**
     * Insertion order is kept for channels() and for the fingerprint entries; guarded by this
     * network's lock.
     */
    private final Map<Identifier, VChannel<?>> channels = new LinkedHashMap<>();
    /**
     * Concurrent set because dispatch touches it outside the lock.
     */
    private final Set<Identifier> droppedBeforeReceive = ConcurrentHashMap.newKeySet();
    private final Transport transport;

    /**
     * Computed by {@link #close}; once set, no more channels can be added.
     */

    private volatile String fingerprint;

    /** Set once the missing-mod notice has been logged. */
    private volatile boolean quietLogged;

    /** Reserved channel name; no mod channel may use it. */
    public static final String HELLO_NAME = "vigenere_hello";

    private VNetwork(String modId, String protocol, Services loader) {
        this.modId = modId;
        this.protocol = protocol;
        // The loader receives this network before create has registered it; a null transport fails
        // here.
        this.transport = Objects.requireNonNull(loader.open(this), "transport");
    }

    /**
     * Gives vigenere the loader boundary it needs. Must be called once,
     * before any network is created.
     *
     * @throws IllegalStateException if called twice
     */

    public static synchronized void install(Services loader) {
        Objects.requireNonNull(loader, "loader");
        // A second install fails even with the same loader; only resetForTests clears it.
        if (services != null)
            throw new IllegalStateException("VNetwork.install was called twice: install it once, from the mod's common entrypoint");
        services = loader;
    }

    /**
     * Registers a mod's network. A mod has exactly one.
     *
     * @param protocol changed when the mod's payloads change incompatibly
     * @throws IllegalStateException if no loader was installed, or the mod
     *     registers two
     */
    public static synchronized VNetwork create(String modId, String protocol) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(protocol, "protocol");
        Services loader = services;
        if (loader == null)
            throw new IllegalStateException("VNetwork.create(" + modId + ") came before the loader's network was installed");
        // A mod id may hold only one network, whatever its protocol.
        if (NETWORKS.containsKey(modId))
            throw new IllegalStateException("VNetwork.create(" + modId + ") was called twice");
        VNetwork network = new VNetwork(modId, protocol, loader);
        NETWORKS.put(modId, network);
        return network;
    }

    public String modId() {
        return modId;
    }

    public String protocol() {
        return protocol;
    }

    /** Adds a channel the server sends to clients. */
    public <T> VChannel<T> playToClient(String name, BiConsumer<RegistryFriendlyByteBuf, T> encode, Function<RegistryFriendlyByteBuf, T> decode) {
        return add(name, NetworkFingerprint.Flow.TO_CLIENT, encode, decode, null);
    }

    /** Adds a channel clients send to the server; {@code handler} runs there for every payload. */
    public <T> VChannel<T> playToServer(String name, BiConsumer<RegistryFriendlyByteBuf, T> encode, Function<RegistryFriendlyByteBuf, T> decode,
                                        BiConsumer<T, ServerPlayer> handler) {
        return add(name, NetworkFingerprint.Flow.TO_SERVER, encode, decode, Objects.requireNonNull(handler, "handler"));
    }

    /**
     * Fails once the network is closed, and for the reserved hello name or a
     * name already in use.
     */
    private synchronized <T> VChannel<T> add(String name, NetworkFingerprint.Flow flow,
                                             BiConsumer<RegistryFriendlyByteBuf, T> encode, Function<RegistryFriendlyByteBuf, T> decode,
                                             BiConsumer<T, ServerPlayer> handler) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(encode, "encode");
        Objects.requireNonNull(decode, "decode");
        // A non-null fingerprint is what marks the network as closed.
        if (fingerprint != null)
            throw new IllegalStateException(modId + ":" + name + " came after " + modId + "'s network closed: add every channel from the mod's constructor or main entrypoint");
        Identifier id = Identifier.fromNamespaceAndPath(modId, name);
        // The hello name is refused as a bare name, so no mod can take it in its own namespace.
        if (name.equals(HELLO_NAME) || channels.containsKey(id))
            throw new IllegalArgumentException(id + " is already a channel");
        VChannel<T> channel = new VChannel<>(this, id, flow, encode, decode, handler);
        channels.put(id, channel);
        transport.added(channel);
        return channel;
    }

    /** The channels, in the order they were added. */
    public synchronized List<VChannel<?>> channels() {
        // A snapshot; later adds do not change the returned list.
        return List.copyOf(channels.values());
    }

    /**
     * Closes the registry and fingerprints it. Repeated calls return the same
     * string, and adding a channel after closing fails.
     */
    public synchronized String close() {
        if (fingerprint == null) {
            // Entries are handed over in the order channels were added, each with its id, this
            // network's protocol and its flow.
            ArrayList<NetworkFingerprint.Channel> entries = new ArrayList<>();
            for (VChannel<?> channel : channels.values())
                entries.add(new NetworkFingerprint.Channel(channel.id().toString(), protocol, channel.flow()));
            fingerprint = NetworkFingerprint.of(minecraftLine(), entries);
        }
        return fingerprint;
    }

    /** Whether the connected server is running this mod, as the transport reports it. */
    public boolean serverHasMod() {
        return transport.serverHasMod();
    }

    /** The mod's display name and version, as the loader reports them. */
    public String displayName() {
        // Services is non-null here because create required it.
        return services.displayName(modId);
    }

    public String version() {
        return services.version(modId);
    }

    /** Sends {@code value} to one player. Codecs need that player's registries. */
    <T> void sendTo(VChannel<T> channel, ServerPlayer player, T value) {
        transport.sendTo(player, channel, encode(channel, player.registryAccess(), value));
    }

    /**
     * Sends {@code value} to the connected server.
     *
     * <p>When the server does not have the mod, the encoded payload is
     * dropped and this is logged once.
     */
    <T> void sendToServer(VChannel<T> channel, T value) {
        RegistryAccess registries = transport.clientRegistries();
        if (registries == null)
            return; // no registries outside a world
        // Encoding happens before the server check, so a codec that throws fails the caller even
        // when the payload would be dropped.
        byte[] bytes = encode(channel, registries, value);
        if (!transport.serverHasMod()) {
            // Once set, the notice is not logged again for this network, however many payloads are
            // dropped.
            if (!quietLogged) {
                quietLogged = true;
                LOG.info("{} is not on this server, so its payloads to the server are not sent", modId);
            }
            return;
        }
        transport.sendToServer(channel, bytes);
    }

    private static <T> byte[] encode(VChannel<T> channel, RegistryAccess registries, T value) {
        // The buffer is released in the finally block whether encoding returns or throws.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            return channel.encode(buffer, value);
        } finally {
            buffer.release();
        }
    }

    /**
     * Delivers an incoming payload to its channel: decodes it and runs the
     * handler. Called by the loader once its transport has the raw bytes and
     * the sending player, if it has one.
     *
     * <p>A payload that cannot be read, or arrives on an unknown channel or in
     * the wrong direction, ends the connection with its sender.
     *
     * @param bytes the payload content, or {@code null} when malformed
     * @param from the sender of a to-server payload, {@code null} on the client
     */
    public void received(Identifier id, byte[] bytes, ServerPlayer from) {
        VChannel<?> channel;
        // The channel map is guarded by this network's lock, so even the lookup takes it; decoding
        // and handling run outside it.
        synchronized (this) {
            channel = channels.get(id);
        }
        // An unreadable body is refused before the channel is looked at, so it also disconnects
        // when the id is unknown.
        if (bytes == null) {
            refuseMalformed(from, id + " payload could not be read");
            return;
        }
        // A to-server channel must arrive with a sending player and a to-client channel without
        // one, so a payload in the wrong direction, or for an unknown id, is refused.
        if (channel == null || (channel.flow() == NetworkFingerprint.Flow.TO_SERVER) != (from != null)) {
            refuseMalformed(from, id + " is not a channel in that direction");
            return;
        }
        dispatch(channel, bytes, from);
    }

    private <T> void dispatch(VChannel<T> channel, byte[] bytes, ServerPlayer from) {
        RegistryAccess registries = from != null ? from.registryAccess() : transport.clientRegistries();
        // Without registries the payload is dropped silently rather than refused.
        if (registries == null)
            return; // no world to resolve registry ids against
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
        T value;
        try {
            value = channel.decode(buffer);
        } catch (RuntimeException ex) {
            refuseMalformed(from, channel.id() + " could not be read (" + ex + ")");
            return;
        } finally {
            buffer.release();
        }
        // The flow check in received guarantees to-server channels here, and playToServer requires
        // their handler, so it is never null.
        if (from != null)
            channel.serverHandler().accept(value, from);
        else {
            Consumer<T> handler = channel.clientHandler();
            if (handler != null)
                handler.accept(value);
            else if (droppedBeforeReceive.add(channel.id()))
                LOG.warn("{} payloads arrived before the mod called receive; they are dropped", channel.id());
        }
    }

    private void refuseMalformed(ServerPlayer from, String why) {
        // A null sender means this side is the client and the server is being left.
        LOG.warn("Disconnecting {}: {}", from != null ? from.getGameProfile().name() : "from the server", why);
        // The vanilla packet-error key is used, with English as the fallback.
        Component reason = Component.translatableWithFallback("disconnect.packetError", "Network Protocol Error");
        if (from != null)
            from.connection.disconnect(reason);
        else
            transport.disconnectFromServer(reason);
    }

    /** The server side's hello: {@code challenge} is the random challenge of this attempt. */
    public NetworkHello serverHello(UUID challenge) {
        return new NetworkHello(challenge, close(), version());
    }

    /**
     * The client side's answer: echoes the challenge back and carries this
     * client's own fingerprint. An unreadable hello yields the zero challenge.
     */
    public byte[] answer(byte[] serverHello) {
        // An unreadable hello still gets an answer, and the server's check on it decides the
        // outcome.
        UUID challenge = NetworkHello.decode(serverHello).map(NetworkHello::challenge).orElse(new UUID(0L, 0L));
        // Answering closes this network, so no channel can be added after the first handshake.
        return new NetworkHello(challenge, close(), version()).encode();
    }

    /**
     * Whether {@code answer} proves the same network as this server's. A match
     * returns empty; anything else (unreadable, a different challenge or a
     * different fingerprint) returns the version mismatch message.
     */
    public Optional<Component> checkAnswer(UUID challenge, byte[] answer) {
        Optional<NetworkHello> read = NetworkHello.decode(answer);
        // The answer must echo this attempt's challenge and carry the same fingerprint; close()
        // freezes the registry if it is still open.
        if (read.isPresent()
                && read.get().challenge().equals(challenge)
                && read.get().fingerprint().equals(close()))
            return Optional.empty();
        // A missing or empty version is shown as "?".
        String theirs = read.map(NetworkHello::modVersion).filter(v -> !v.isEmpty()).orElse("?");
        return Optional.of(versionMismatch(theirs));
    }

    // --- messages, keyed by the mod's own lang file ------------------------
    // English is the fallback when no translation is loaded.

    public Component clientMissing() {
        return Component.translatableWithFallback(modId + ".network.client_missing", "This server needs %1$s %2$s. Install it to join.", displayName(), version());
    }

    public Component serverMissing() {
        return Component.translatableWithFallback(modId + ".network.server_missing",
                "This server doesn't have %1$s, which must be on both sides. Remove %1$s to play here, or join a server that has it.", displayName());
    }

    public Component versionMismatch(String clientVersion) {
        return Component.translatableWithFallback(modId + ".network.version_mismatch",
                "This server has %1$s %2$s but you have %3$s. Install the same version to join.", displayName(), version(), clientVersion);
    }

    /** This loader's part of a network: its transport and its mod metadata. {@link #install} receives it. */
    public interface Services {
        /** Opens delivery for {@code network} and hands back the transport it will use. */
        Transport open(VNetwork network);

        String displayName(String modId);

        String version(String modId);
    }

    /** This loader's half of a network: how payloads move, and who is there to receive them. */
    public interface Transport {
        /** Called for every channel, while it is being added. */
        void added(VChannel<?> channel);

        /** Sends the encoded payload to one player. */
        void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes);

        /** Sends the encoded payload to the connected server. */
        void sendToServer(VChannel<?> channel, byte[] bytes);

        /**
         * The client registries to resolve ids against, or {@code null} while
         * there is no world.
         */
        RegistryAccess clientRegistries();

        /** Whether the server this client is connected to runs the network's mod. */
        boolean serverHasMod();

        /** Ends the connection to the server, for a payload that cannot be read. */
        void disconnectFromServer(Component reason);
    }

    /** Drops the installed services and every registered network. Tests only. */
    static synchronized void resetForTests() {
        services = null;
        NETWORKS.clear();
    }

    /** Every network created so far. */
    public static synchronized List<VNetwork> all() {
        // A snapshot; the map keeps no order, so neither does the list.
        return Collections.unmodifiableList(new ArrayList<>(NETWORKS.values()));
    }
}
