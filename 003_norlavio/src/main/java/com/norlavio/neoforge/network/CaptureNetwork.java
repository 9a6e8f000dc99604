/*
 * Carries capture jobs between client and server. A client sends a Request naming two corner
 * positions, an origin, and whether fluids and block entities are included, and the server hands
 * it to CaptureService.request. Results come back as Part messages: each is a slice of at most
 * PART_BYTES of a capture, with a status, its offset and the total size. The client handler posts
 * each part as a PartEvent, and the shared id ties the parts to their request.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.server.CaptureService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class CaptureNetwork {
    /**
     * 24 * 1024 = 24576 bytes; the same constant is used by the constructor check and by decode,
     * so both sides agree on the largest chunk.
     */
    public static final int PART_BYTES = 24 * 1024;
    private static <T extends Message> Message.Type<T> type(String id) {
        return new Message.Type<>(new class_2960("norlavio", id));
    }

    public static void register(NetworkRegistry event) {
        NetworkRegistry.Registrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (message, context) -> {
            class_1657 player = context.player();
            // Requests from a player that is not a class_3222 are dropped without any reply.
            if (player instanceof class_3222 serverPlayer) {
                CaptureService.request(serverPlayer, message);
            }
        });
        registrar.playToClient(Part.TYPE, Part.CODEC, (message, context) -> Events.post(new PartEvent(message)));
    }

    public record Request(
            UUID id,
            class_2338 first,
            class_2338 second,
            class_2338 origin,
            boolean fluids,
            boolean blockEntities
    ) implements Message {
        public static final Message.Type<Request> TYPE = type("capture_request");
        public static final StreamCodec<NetworkBuffer, Request> CODEC = new StreamCodec<>() {
            @Override
            public Request decode(NetworkBuffer in) {
                // Java evaluates these arguments left to right, so the reads happen in the same
                // order encode writes the fields; reordering either side breaks the format.
                return new Request(in.method_10790(), in.method_10811(), in.method_10811(),
                        in.method_10811(), in.readBoolean(), in.readBoolean());
            }

            @Override
            public void encode(NetworkBuffer out, Request value) {
                out.method_10797(value.id());
                out.method_10807(value.first());
                out.method_10807(value.second());
                out.method_10807(value.origin());
                out.writeBoolean(value.fluids());
                out.writeBoolean(value.blockEntities());
            }
        };

        @Override public Message.Type<Request> type() { return TYPE; }
    }

    public record Part(
            UUID id,
            String status,
            int offset,
            int total,
            byte[] bytes
    ) implements Message {
        public Part {
            // The chunk must fit the part size and lie within a capture of at most 4 MiB.
            if (bytes.length > PART_BYTES || offset < 0 || total < 0
                    || total > 4194304 || offset > total - bytes.length) {
                throw new IllegalArgumentException("capture bounds");
            }
            // The array is copied on the way in and again by bytes(), so no caller shares the
            // record's buffer.
            bytes = bytes.clone();
        }

        public byte[] bytes() { return bytes.clone(); }

        public static final Message.Type<Part> TYPE = type("capture_part");
        public static final StreamCodec<NetworkBuffer, Part> CODEC = new StreamCodec<>() {
            @Override
            public Part decode(NetworkBuffer in) {
                // PART_BYTES is passed to the array read here, the same bound the constructor
                // enforces.
                return new Part(in.method_10790(), in.method_10800(32), in.method_10816(),
                        in.method_10816(), in.method_10803(PART_BYTES));
            }

            @Override
            public void encode(NetworkBuffer out, Part value) {
                out.method_10797(value.id());
                // The status is written with the limit 32 that decode also passes, so the two
                // values must stay equal.
                out.method_10788(value.status(), 32);
                out.method_10804(value.offset());
                out.method_10804(value.total());
                out.method_10813(value.bytes());
            }
        };

        @Override public Message.Type<Part> type() { return TYPE; }
    }

    public static final class PartEvent extends Event {
        public final Part part;

        public PartEvent(Part part) {
            this.part = part;
        }
    }
}
