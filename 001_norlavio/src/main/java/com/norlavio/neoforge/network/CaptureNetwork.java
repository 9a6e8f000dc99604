/*
 * Defines the two packets of a region capture exchange. A client-to-server Request names two
 * corners, an origin and two flags. A server-to-client Part carries one chunk of the result with
 * its offset, the total size and a status string. register routes each Request from a class_3222
 * context player to CaptureService.request and posts each received Part as a PartEvent. Each chunk
 * is limited to PART_BYTES, the total to 4 MiB, and every chunk must fit within total.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.server.CaptureService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Capture transport packets. */
public final class CaptureNetwork {
    /**
     * 24 KiB, or 24576 bytes. It serves as the Part constructor's chunk cap and as the byte-array
     * limit in decode.
     */
    public static final int PART_BYTES = 24 * 1024;

    /**
     * Builds a type id in the norlavio namespace; for example, "capture_request" becomes
     * norlavio:capture_request.
     */
    private static <T extends class_8710> class_8710.class_9154<T> type(String name) {
        return new class_8710.class_9154<>(class_2960.method_60655("norlavio", name));
    }

    /// Registers client capture requests and the server's capture chunks.
    public static void register(NetworkRegistry event) {
        var registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> {
            // Requests whose context player is not a class_3222 are dropped without a reply.
            if (context.player() instanceof class_3222 player) {
                CaptureService.request(player, packet);
            }
        });
        registrar.playToClient(Part.TYPE, Part.CODEC,
            (packet, context) -> Events.post(new PartEvent(packet)));
    }

    /**
     * Asks the server to capture the region between two corners.
     */
    public record Request(
        UUID id, class_2338 first, class_2338 second, class_2338 origin,
        boolean fluids, boolean blockEntities
    ) implements class_8710 {
        public static final class_8710.class_9154<Request> TYPE = type("capture_request");

        public static final class_9139<class_9129, Request> CODEC = new class_9139<>() {
            @Override
            public Request decode(class_9129 buffer) {
                // Reads the id, then the three positions in first, second, origin order, then
                // fluids and blockEntities, mirroring encode.
                return new Request(buffer.method_10790(), buffer.method_10811(),
                    buffer.method_10811(), buffer.method_10811(), buffer.readBoolean(),
                    buffer.readBoolean());
            }

            @Override
            public void encode(class_9129 buffer, Request request) {
                buffer.method_10797(request.id);
                buffer.method_10807(request.first);
                buffer.method_10807(request.second);
                buffer.method_10807(request.origin);
                buffer.method_52964(request.fluids);
                buffer.method_52964(request.blockEntities);
            }
        };

        @Override
        public class_8710.class_9154<Request> method_56479() {
            return TYPE;
        }
    }

    public record Part(
        UUID id, String status, int offset, int total, byte[] bytes
    ) implements class_8710 {
        /// Enforces progress bounds and copies the source array.
        public Part {
            // Worked check: with total 100 and a 30-byte chunk, offset can be at most 70, and 71
            // throws. Comparing against total - bytes.length avoids computing offset +
            // bytes.length. If total is below the chunk length, for example 10 with 20 bytes, the
            // limit goes negative and every offset throws.
            if (bytes.length > PART_BYTES || offset < 0 || total < 0 || total > 4 * 1024 * 1024
                || offset > total - bytes.length) {
                throw new IllegalArgumentException("capture bounds");
            }
            // The array is cloned here and again in bytes(), so the record never shares its array
            // with a caller.
            bytes = bytes.clone();
        }

        /// Returns a copy of the chunk bytes.
        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        public static final class_8710.class_9154<Part> TYPE = type("capture_part");

        public static final class_9139<class_9129, Part> CODEC = new class_9139<>() {
            @Override
            public Part decode(class_9129 buffer) {
                // Status is capped at 32 characters and the array at PART_BYTES while reading,
                // then the constructor checks offset and total again.
                return new Part(buffer.method_10790(), buffer.method_10800(32), buffer.method_10816(),
                    buffer.method_10816(), buffer.method_10803(PART_BYTES));
            }

            @Override
            public void encode(class_9129 buffer, Part part) {
                buffer.method_10797(part.id);
                buffer.method_10788(part.status, 32);
                buffer.method_10804(part.offset);
                buffer.method_10804(part.total);
                buffer.method_10813(part.bytes);
            }
        };

        @Override
        public class_8710.class_9154<Part> method_56479() {
            return TYPE;
        }
    }

    /// Capture chunk and outcome handoff.
    public static final class PartEvent extends Event {
        public final Part part;

        public PartEvent(Part part) {
            this.part = part;
        }
    }
}
