package com.norlavio.vlib.network;

import com.norlavio.vlib.core.NetworkFingerprint;
import com.norlavio.vlib.core.NetworkFingerprint.Flow;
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

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_9129;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mod's payload network.
 *
 * One instance per mod, from {@link #create}. {@link #playToClient} and
 * {@link #playToServer} declare channels until {@link #close()} fixes the set
 * and returns its fingerprint. Handlers for server-bound payloads are given
 * with the channel; client-bound ones are wired later through
 * {@link VChannel#receive}.
 *
 * Each loader supplies a {@link Transport} through {@link Services}; that is
 * all that differs between loaders.
 */
public final class VNetwork {
    /** The largest payload a channel to the server may carry. */
    public static final int TO_SERVER_LIMIT = 31743;

    /** The largest payload a channel to the client may carry. */
    public static final int TO_CLIENT_LIMIT = 1047552;

    /** The Minecraft version line the fingerprint binds. */
    public static final String MINECRAFT_LINE = VersionBridge.MINECRAFT_LINE;

    private static final Logger LOG = LoggerFactory.getLogger(VNetwork.class);
    private static volatile Services services;
    /**
     * Keyed by mod id and guarded by the class lock: every static method that touches it is
     * synchronized.
     */
    private static final Map<String, VNetwork> NETWORKS = new HashMap<>();

    private final String modId;
    private final String protocol;
    /**
     * Linked, so iteration keeps declaration order, which the fingerprint is drawn from. Guarded
     * by this.
     */
    private final Map<class_2960, VChannel<?>> channels = new LinkedHashMap<>();
    /** Channels already reported for payloads dropped before a receive handler, so each is logged once. */
    private final Set<class_2960> droppedBeforeReceive = ConcurrentHashMap.newKeySet();

    private final Transport transport;
    /**
     * Non-null once close has run. From then on add refuses new channels, so the fingerprint
     * cannot go stale.
     */
    private volatile String fingerprint;
    /** So a server without the mod is logged once, not once per payload. */
    private volatile boolean quietLogged;

    /** Reserved for the handshake's own payload, see {@link NetworkHello}. */
    public static final String HELLO_NAME = "vigenere_hello";

    private VNetwork(String modId, String protocol, Services services) {
        this.modId = modId;
        this.protocol = protocol;
        // The transport is opened inside the constructor, before create stores the network, so
        // open sees a network with no channels yet.
        transport = Objects.requireNonNull(services.open(this), "transport");
    }

    /**
     * Wires the loader's half in. Called once, from the mod's common entrypoint,
     * before any {@link #create}.
     */
    public static synchronized void install(Services services) {
        Objects.requireNonNull(services, "loader");
        if (VNetwork.services != null) {
            throw new IllegalStateException(
                    "VNetwork.install was called twice: install it once, from the mod's common entrypoint");
        }
        VNetwork.services = services;
    }

    /**
     * Declares the mod's network. Needs {@link #install} first, and may be
     * called once per mod id.
     */
    public static synchronized VNetwork create(String modId, String protocol) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(protocol, "protocol");
        Services loader = services;
        if (loader == null) {
            throw new IllegalStateException("VNetwork.create(" + modId
                    + ") came before the loader's network was installed");
        }
        // Checked before construction, so a duplicate id never opens a second transport.
        if (NETWORKS.containsKey(modId)) {
            throw new IllegalStateException("VNetwork.create(" + modId + ") was called twice");
        }

        VNetwork started = new VNetwork(modId, protocol, loader);
        NETWORKS.put(modId, started);
        return started;
    }

    public String modId() {
        return modId;
    }

    public String protocol() {
        return protocol;
    }

    public <T> VChannel<T> playToClient(String name, BiConsumer<class_9129, T> encode, Function<class_9129, T> decode) {
        return add(name, Flow.TO_CLIENT, encode, decode, null);
    }

    public <T> VChannel<T> playToServer(String name, BiConsumer<class_9129, T> encode, Function<class_9129, T> decode,
            BiConsumer<T, class_3222> handler) {
        return add(name, Flow.TO_SERVER, encode, decode, Objects.requireNonNull(handler, "handler"));
    }

    private synchronized <T> VChannel<T> add(String name, Flow flow, BiConsumer<class_9129, T> encode,
            Function<class_9129, T> decode, BiConsumer<T, class_3222> serverHandler) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(encode, "encode");
        Objects.requireNonNull(decode, "decode");
        if (fingerprint != null) {
            throw new IllegalStateException(modId + ":" + name + " came after " + modId
                    + "'s network closed: add every channel from the mod's constructor or main entrypoint");
        }
        class_2960 id = class_2960.method_60655(modId, name);
        // HELLO_NAME is refused by name, so no channel can take the handshake's id in this mod's
        // namespace.
        if (name.equals(HELLO_NAME) || channels.containsKey(id)) {
            throw new IllegalArgumentException(id + " is already a channel");
        }

        VChannel<T> channel = new VChannel<>(this, id, flow, encode, decode, serverHandler);
        channels.put(id, channel);
        // The transport learns of the channel before it is returned, so its receiver exists before
        // anything can be sent on it.
        transport.added(channel);
        return channel;
    }

    /**
     * Every channel, in declaration order, which is also the order the
     * fingerprint is drawn from.
     */
    public synchronized List<VChannel<?>> channels() {
        return List.copyOf(channels.values());
    }

    /**
     * Closes the channel set and returns its fingerprint. Later calls return
     * the same one.
     */
    public synchronized String close() {
        // Computed once. Because add throws after this point, the stored fingerprint always
        // matches the channel set.
        if (fingerprint == null) {
            ArrayList<NetworkFingerprint.Channel> set = new ArrayList<>();
            for (VChannel<?> channel : channels.values()) {
                // Each entry binds the channel id, the network's protocol and the flow. Reordering
                // declarations changes the list given to NetworkFingerprint.of.
                set.add(new NetworkFingerprint.Channel(channel.id().toString(), protocol, channel.flow()));
            }
            fingerprint = NetworkFingerprint.of(MINECRAFT_LINE, set);
        }
        return fingerprint;
    }

    /**
     * Whether the server this client is on runs the mod.
     */
    public boolean serverHasMod() {
        return transport.serverHasMod();
    }

    /** The mod's name, as the loader gives it. */
    public String displayName() {
        // services has no null check here. A network exists only after install, since create
        // refuses without it.
        return services.displayName(modId);
    }

    /** The mod's version, as the loader gives it. */
    public String version() {
        return services.version(modId);
    }

    /**
     * What differs between loaders: how channels are registered, how payloads
     * are sent and how a connection is dropped.
     */
    public interface Transport {
        /** Called once per channel, as it is declared. */
        void added(VChannel<?> channel);

        /** Sends {@code contents} to {@code player}. */
        void sendTo(class_3222 player, VChannel<?> channel, byte[] contents);

        /** Sends to the server. Called only once {@link #serverHasMod()} holds. */
        void sendToServer(VChannel<?> channel, byte[] contents);

        /** The connection's codec context, null when there is no live connection. */
        class_5455 clientRegistries();

        boolean serverHasMod();

        /** Leaves the server, client side. */
        void disconnectFromServer(class_2561 reason);
    }

    /**
     * The loader's half of a network: how a network gets its transport, and
     * the mod's name and version.
     */
    public interface Services {
        /**
         * Returns the transport for a new network; called from {@link #create}.
         */
        Transport open(VNetwork network);

        /** The mod's display name. */
        String displayName(String modId);

        String version(String modId);
    }

    <T> void sendTo(VChannel<T> channel, class_3222 player, T message) {
        // Server side, the codec context is the receiving player's method_56673.
        transport.sendTo(player, channel, encode(channel, player.method_56673(), message));
    }

    <T> void sendToServer(VChannel<T> channel, T message) {
        class_5455 codecContext = transport.clientRegistries();
        // Without a live connection nothing is encoded or sent.
        if (codecContext == null) {
            return;
        }
        // Encoding comes before the serverHasMod check, so an oversized message throws even on a
        // server without the mod.
        byte[] payload = encode(channel, codecContext, message);

        if (!transport.serverHasMod()) {
            // The flag is never reset, so this line appears at most once per network, not once per
            // server.
            if (!quietLogged) {
                quietLogged = true;
                LOG.info("{} is not on this server, so its payloads to the server are not sent", modId);
            }
            return;
        }
        transport.sendToServer(channel, payload);
    }

    private static <T> byte[] encode(VChannel<T> channel, class_5455 codecContext, T message) {
        // Each encode gets a fresh buffer, released in finally even when the encoder or the limit
        // check throws.
        var buffer = new class_9129(io.netty.buffer.Unpooled.buffer(), codecContext);
        try {
            return channel.encode(buffer, message);
        } finally {
            buffer.release();
        }
    }

    /**
     * Routes a payload the transport delivered.
     *
     * {@code from} is the sender on the server, null on the client. An
     * unreadable payload, or one on no channel in that direction, disconnects
     * its sender.
     */
    public void received(class_2960 id, byte[] bytes, class_3222 from) {
        VChannel<?> channel;
        // Only the lookup holds the lock. Decoding and the handler run outside it.
        synchronized (this) {
            channel = channels.get(id);
        }
        // Null bytes are how VPayload's codec marks a packet it could not read.
        if (bytes == null) {
            refuseMalformed(from, id + " payload could not be read");
            return;
        }
        // A TO_SERVER channel must arrive with a sender and a TO_CLIENT one without. For example,
        // a client-bound id arriving at the server, with a non-null from, is refused.
        if (channel == null || (channel.flow() == Flow.TO_SERVER) != (from != null)) {
            refuseMalformed(from, id + " is not a channel in that direction");
            return;
        }
        dispatch(channel, bytes, from);
    }

    private <T> void dispatch(VChannel<T> channel, byte[] bytes, class_3222 from) {
        class_5455 codecContext = from != null
                ? from.method_56673()
                : transport.clientRegistries();
        // A client with no connection drops the payload without refusing the server.
        if (codecContext == null) {
            return;
        }

        // wrappedBuffer wraps the array without copying it.
        class_9129 buffer = new class_9129(io.netty.buffer.Unpooled.wrappedBuffer(bytes), codecContext);
        T message;
        try {
            message = channel.decode(buffer);
        } catch (RuntimeException parseError) {
            // Only RuntimeException is caught here. The finally still releases the buffer after
            // refusing.
            refuseMalformed(from, channel.id() + " could not be read (" + parseError + ")");
            return;
        } finally {
            buffer.release();
        }

        if (from != null) {
            // The server handler runs on whatever thread called received.
            channel.serverHandler().accept(message, from);
            return;
        }

        Consumer<T> handler = channel.clientHandler();
        if (handler != null) {
            handler.accept(message);
        } else if (droppedBeforeReceive.add(channel.id())) {
            LOG.warn("{} payloads arrived before the mod called receive; they are dropped", channel.id());
        }
    }

    /**
     * Disconnects whoever sent a malformed payload: the player on the server,
     * or the server on the client.
     */
    private void refuseMalformed(class_3222 from, String why) {
        LOG.warn("Disconnecting {}: {}", from != null ? VersionBridge.playerName(from) : "from the server", why);
        class_2561 reason = class_2561.method_48321("disconnect.packetError", "Network Protocol Error");
        if (from != null) {
            from.field_13987.method_52396(reason);
        } else {
            transport.disconnectFromServer(reason);
        }
    }

    /** The server's half of the handshake, carrying {@code challenge}. */
    public NetworkHello serverHello(UUID challenge) {
        // Calling close here fixes the channel set once the first hello goes out.
        return new NetworkHello(challenge, close(), version());
    }

    /** Answers a server's hello, echoing its challenge under this side's fingerprint. */
    public byte[] answer(byte[] serverHello) {
        // An unreadable hello echoes the zero challenge: the server, which
        // chose its own nonce, refuses it.
        UUID challenge = NetworkHello.decode(serverHello)
                .map(NetworkHello::challenge)
                .orElse(new UUID(0, 0));
        return new NetworkHello(challenge, close(), version()).encode();
    }

    /**
     * Judges the answer a client gave to this side's hello.
     *
     * The challenge has to match the running handshake's, which refuses a
     * replayed answer, and the fingerprint has to match ours.
     */
    public Optional<class_2561> checkAnswer(UUID challenge, byte[] clientHello) {
        Optional<NetworkHello> answer = NetworkHello.decode(clientHello);
        // All three must hold: the answer decoded, its challenge is the one given, and its
        // fingerprint equals ours. Anything else is a version mismatch.
        if (answer.isPresent() && answer.get().challenge().equals(challenge) && answer.get().fingerprint().equals(close())) {
            return Optional.empty();
        }
        // An unreadable answer, or one without a version, shows as "?".
        String theirs = answer.map(NetworkHello::modVersion)
                .filter(value -> !value.isEmpty())
                .orElse("?");
        return Optional.of(versionMismatch(theirs));
    }

    /**
     * What a client without the mod is told when joining a server that needs
     * it. The key embeds the mod id so the message can be overridden per mod
     * from the language file.
     */
    public class_2561 clientMissing() {
        return class_2561.method_48322(modId + ".network.client_missing",
                "This server needs %1$s %2$s. Install it to join.", displayName(), version());
    }

    /**
     * What a client with the mod is told when the server does not have it.
     */
    public class_2561 serverMissing() {
        return class_2561.method_48322(modId + ".network.server_missing",
                "This server doesn't have %1$s, which must be on both sides. Remove %1$s to play here, or join a server that has it.",
                displayName());
    }

    /**
     * What a client is told when its half of the handshake does not match the
     * server's.
     */
    public class_2561 versionMismatch(String clientVersion) {
        return class_2561.method_48322(modId + ".network.version_mismatch",
                "This server has %1$s %2$s but you have %3$s. Install the same version to join.",
                displayName(), version(), clientVersion);
    }

    /**
     * Clears both services and the registry, so install and create can run again.
     */
    static synchronized void resetForTests() {
        services = null;
        NETWORKS.clear();
    }

    /** Every network present in the running game, server or client. */
    public static synchronized List<VNetwork> all() {
        // A copy, so a later create does not change a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(NETWORKS.values()));
    }
}
