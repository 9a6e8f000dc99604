package com.norlavio.vlib.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The one custom payload every loader speaks: a type, and an opaque body
 * holding the channel's own encoded bytes.
 */
public record VPayload(CustomPacketPayload.Type<VPayload> type, byte[] bytes) implements CustomPacketPayload {
    public static Type<VPayload> type(Identifier id) {
        return new Type<>(id);
    }

    /**
     * The codec a loader registers for a payload type, bounded by
     * {@code limit} bytes.
     *
     * <p>A body that is too long, cannot be read, or is followed by extra
     * bytes decodes as {@code null} bytes; the rest of the buffer is always
     * skipped.
     */
    public static StreamCodec<FriendlyByteBuf, VPayload> codec(Type<VPayload> type, int limit) {
        return new StreamCodec<>() {
            @Override
            public VPayload decode(FriendlyByteBuf buf) {
                byte[] bytes;
                try {
                    // Reads a length prefix and fails when it exceeds limit, so oversized bodies
                    // become null.
                    bytes = buf.readByteArray(limit);
                    // Bytes after the array mean the payload is malformed, so the body is
                    // discarded.
                    if (buf.isReadable())
                        bytes = null;
                } catch (RuntimeException unreadable) {
                    bytes = null;
                }
                // Skipping the rest leaves the buffer fully read, so a null body still reaches
                // VNetwork.received, which disconnects the sender.
                buf.skipBytes(buf.readableBytes());
                return new VPayload(type, bytes);
            }

            @Override
            public void encode(FriendlyByteBuf buf, VPayload payload) {
                // Writes the length prefix that readByteArray in decode expects.
                buf.writeByteArray(payload.bytes());
            }
        };
    }
}
