package com.norlavio.vlib.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * <pre>
 * The one payload type every channel is carried in: the channel's type and
 * its encoded bytes.
 * </pre>
 */
public record VPayload(class_8710.class_9154<VPayload> type, byte[] bytes) implements class_8710 {
    /**
     * Builds a new type for id on each call.
     */
    public static class_8710.class_9154<VPayload> type(class_2960 id) {
        return new class_8710.class_9154<>(id);
    }

    /**
     * Reads a byte array of at most {@code limit} bytes. A packet that cannot
     * be read, or has bytes left over, gives a payload with null bytes, which
     * {@link VNetwork#received} refuses.
     */
    public static class_9139<class_2540, VPayload> codec(class_8710.class_9154<VPayload> type, int limit) {
        return new class_9139<>() {
            public VPayload decode(class_2540 buffer) {
                byte[] bytes;
                try {
                    bytes = buffer.method_10803(limit);
                    // Bytes after the array mean the packet is not one this codec wrote. The
                    // payload is marked null instead of throwing.
                    if (buffer.isReadable()) {
                        bytes = null;
                    }
                } catch (RuntimeException unreadable) {
                    bytes = null;
                }
                // Skip whatever is left so the packet reads as consumed.
                buffer.method_52994(buffer.readableBytes());
                return new VPayload(type, bytes);
            }

            public void encode(class_2540 buffer, VPayload payload) {
                // No size check here. The limit was enforced when VChannel.encode produced these
                // bytes.
                buffer.method_10813(payload.bytes());
            }
        };
    }

    public class_8710.class_9154<VPayload> method_56479() {
        return type;
    }
}
