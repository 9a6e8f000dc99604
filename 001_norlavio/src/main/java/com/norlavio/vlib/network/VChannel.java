package com.norlavio.vlib.network;

import com.norlavio.vlib.core.NetworkFingerprint.Flow;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9129;

/**
 * <pre>
 * One payload in a {@link VNetwork}: an id, the flow it travels, how to read and write it, and the handler on the far side.
 * </pre>
 */
public final class VChannel<T> {
    private final VNetwork network;
    private final class_2960 id;
    private final Flow flow;
    private final BiConsumer<class_9129, T> encode;
    private final Function<class_9129, T> decode;

    /** The handler that runs on the server, set when the channel is declared. */
    private final BiConsumer<T, class_3222> serverHandler;

    /** Set once by {@link #receive}; null until the mod's entrypoint wires it. */
    private volatile Consumer<T> clientHandler;

    /**
     * Package-private: channels are made only by VNetwork.add, which checks the name and the
     * codecs for null and refuses duplicate ids first.
     */
    VChannel(VNetwork network, class_2960 id, Flow flow,
            BiConsumer<class_9129, T> encode, Function<class_9129, T> decode, BiConsumer<T, class_3222> serverHandler) {
        this.network = network;
        this.id = id;
        this.flow = flow;
        this.encode = encode;
        this.decode = decode;
        this.serverHandler = serverHandler;
    }

    public class_2960 id() {
        return id;
    }

    public Flow flow() {
        return flow;
    }

    public VNetwork network() {
        return network;
    }

    /**
     * The limit follows the flow. For example, a TO_SERVER channel caps at 31743 bytes and a
     * TO_CLIENT one at 1047552.
     */
    public int limit() {
        return flow == Flow.TO_SERVER ? VNetwork.TO_SERVER_LIMIT : VNetwork.TO_CLIENT_LIMIT;
    }

    /** Sends {@code message} to one player. Server side, {@link Flow#TO_CLIENT} only. */
    public void sendTo(class_3222 player, T message) {
        Objects.requireNonNull(player, "player");
        if (flow != Flow.TO_CLIENT) {
            throw new IllegalStateException(id + " goes to the server: send it with sendToServer");
        }
        network.sendTo(this, player, message);
    }

    /** Sends {@code message} to the server. Client side, {@link Flow#TO_SERVER} only. */
    public void sendToServer(T message) {
        if (flow != Flow.TO_SERVER) {
            throw new IllegalStateException(id + " goes to the client: send it with sendTo");
        }
        network.sendToServer(this, message);
    }

    /** Wires the handler that runs when a server payload reaches this client. */
    public synchronized void receive(Consumer<T> handler) {
        // The method is synchronized so two callers cannot both pass the null check. The volatile
        // field lets dispatch on another thread see the handler.
        Objects.requireNonNull(handler, "handler");
        if (flow != Flow.TO_CLIENT) {
            throw new IllegalStateException(id + " goes to the server: its handler is given to playToServer");
        }
        if (clientHandler != null) {
            throw new IllegalStateException(id + " already has a receive handler");
        }
        clientHandler = handler;
    }

    byte[] encode(class_9129 buffer, T message) {
        encode.accept(buffer, message);
        // The limit is checked on the bytes actually written, so an oversized message throws
        // before anything reaches the transport.
        int size = buffer.readableBytes();
        if (size > limit()) {
            throw new IllegalArgumentException(id + " payload of " + size + " bytes is over its limit of " + limit());
        }
        byte[] bytes = new byte[size];
        buffer.method_52979(bytes);
        return bytes;
    }

    T decode(class_9129 buffer) {
        T message = decode.apply(buffer);
        // Leftover bytes are treated as a malformed payload. The exception is caught in
        // VNetwork.dispatch, which disconnects the sender.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException(id + " payload has " + buffer.readableBytes() + " bytes left over");
        }
        return message;
    }

    /**
     * Null for TO_CLIENT channels. dispatch calls it only with a non-null sender, which received
     * allows only on TO_SERVER channels.
     */
    BiConsumer<T, class_3222> serverHandler() {
        return serverHandler;
    }

    Consumer<T> clientHandler() {
        return clientHandler;
    }
}
