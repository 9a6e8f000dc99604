package com.norlavio.vlib.network;

import com.norlavio.vlib.core.NetworkFingerprint;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * One message type of a {@link VNetwork}, travelling in one direction.
 *
 * <p>TO_CLIENT is sent with {@link #sendTo}, to one player, and handled on the client with the
 * handler given to {@link #receive}. TO_SERVER is sent with {@link #sendToServer} and handled on
 * the server with the handler the channel was created with.
 */
public final class VChannel<T> {

    private final VNetwork network;
    private final Identifier id;
    private final NetworkFingerprint.Flow flow;
    private final BiConsumer<RegistryFriendlyByteBuf, T> encode;
    private final Function<RegistryFriendlyByteBuf, T> decode;

    private final BiConsumer<T, ServerPlayer> serverHandler;
    /**
     * Volatile because clientHandler() reads it without the lock. It is written at most once, in
     * receive.
     */
    private volatile Consumer<T> clientHandler;

    VChannel(VNetwork network, Identifier id, NetworkFingerprint.Flow flow,
             BiConsumer<RegistryFriendlyByteBuf, T> encode,
             Function<RegistryFriendlyByteBuf, T> decode,
             BiConsumer<T, ServerPlayer> serverHandler) {
        this.network = network;
        this.id = id;
        this.flow = flow;
        this.encode = encode;
        this.decode = decode;
        this.serverHandler = serverHandler;
    }

    public Identifier id() {
        return id;
    }

    public NetworkFingerprint.Flow flow() {
        return flow;
    }

    public VNetwork network() {
        return network;
    }

    /** The largest encoded payload allowed in the direction this channel travels. */
    public int limit() {
        return flow == NetworkFingerprint.Flow.TO_SERVER
                ? VNetwork.TO_SERVER_LIMIT
                : VNetwork.TO_CLIENT_LIMIT;
    }

    /** Sends to one player; only for channels going to the client. */
    public void sendTo(ServerPlayer player, T value) {
        Objects.requireNonNull(player, "player");
        if (flow != NetworkFingerprint.Flow.TO_CLIENT) {
            throw new IllegalStateException(id + " goes to the server: send it with sendToServer");
        }
        network.sendTo(this, player, value);
    }

    public void sendToServer(T value) {
        if (flow != NetworkFingerprint.Flow.TO_SERVER) {
            throw new IllegalStateException(id + " goes to the client: send it with sendTo");
        }
        network.sendToServer(this, value);
    }

    /** Sets the client-side handler; only for channels going to the client, and only once. */
    public synchronized void receive(Consumer<T> handler) {
        Objects.requireNonNull(handler, "handler");
        if (flow != NetworkFingerprint.Flow.TO_CLIENT) {
            throw new IllegalStateException(id + " goes to the server: its handler is given to playToServer");
        }
        if (clientHandler != null) {
            throw new IllegalStateException(id + " already has a receive handler");
        }
        clientHandler = handler;
    }

    /** The value's encoding, checked against this channel's limit. */
    byte[] encode(RegistryFriendlyByteBuf buffer, T value) {
        encode.accept(buffer, value);
        // The size counts every readable byte in the buffer, so the buffer should start empty. A
        // 40-byte value written into an empty buffer gives 40.
        int size = buffer.readableBytes();
        // A payload exactly at the limit passes. One byte over throws before anything is copied
        // out.
        if (size > limit()) {
            throw new IllegalArgumentException(id + " payload of " + size + " bytes is over its limit of " + limit());
        }
        byte[] bytes = new byte[size];
        // Moves the reader index, which leaves the buffer drained.
        buffer.readBytes(bytes);
        return bytes;
    }

    T decode(RegistryFriendlyByteBuf buffer) {
        T value = decode.apply(buffer);
        // A decoder that reads too little fails the whole payload, and the decoded value is
        // dropped.
        if (buffer.isReadable()) {
            // Bytes left over mean the decoder did not read the whole payload.
            throw new IllegalArgumentException(id + " payload has " + buffer.readableBytes() + " bytes left over");
        }
        return value;
    }

    BiConsumer<T, ServerPlayer> serverHandler() {
        return serverHandler;
    }

    Consumer<T> clientHandler() {
        return clientHandler;
    }
}
