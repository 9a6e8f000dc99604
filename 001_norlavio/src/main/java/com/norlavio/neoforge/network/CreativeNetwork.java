/*
 * Defines the chunked creative-mode upload protocol and its replies. A client opens a transfer
 * with Begin, which declares an id, a total length, a name, an anchor and placement options. It
 * then streams content in Part packets of at most PART_BYTES, each tagged with the same id and an
 * offset, and can ask to reverse a placement with Undo. Each of these server-bound packets goes to
 * the CreativeTransfers instance for the sender's server. The server answers with Reply packets,
 * which the client posts as ReplyEvent. register also calls HistoryNetwork.register with the same
 * event.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.server.CreativeTransfers;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Chunked creative-mode transfer packets. */
public final class CreativeNetwork {
    /**
     * 24 KiB per Part. encode enforces it, and decode uses it as the read limit.
     */
    public static final int PART_BYTES = 24 * 1024;
    /**
     * 64 MiB, or 67108864 bytes.
     */
    public static final int MAX_UPLOAD = 64 * 1024 * 1024;

    private CreativeNetwork() {}

    private static <T extends class_8710> class_8710.class_9154<T> type(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655("norlavio", path));
    }

    /// Registers creative history packets and transfer packets.
    public static void register(NetworkRegistry event) {
        // This registrar uses version "10", while HistoryNetwork.register opens its own registrar
        // with version "1".
        var registrar = event.registrar("10");
        HistoryNetwork.register(event);
        // Each server-bound handler ignores packets whose context player is not a class_3222.
        // Otherwise it looks up CreativeTransfers through the player's
        // method_51469().method_8503() chain, so transfer state is found per server.
        registrar.playToServer(Begin.TYPE, Begin.CODEC, (packet, context) -> {
            if (context.player() instanceof class_3222 player) {
                CreativeTransfers.get(player.method_51469().method_8503()).begin(player, packet);
            }
        });
        registrar.playToServer(Part.TYPE, Part.CODEC, (packet, context) -> {
            if (context.player() instanceof class_3222 player) {
                CreativeTransfers.get(player.method_51469().method_8503()).part(player, packet);
            }
        });
        registrar.playToServer(Undo.TYPE, Undo.CODEC, (packet, context) -> {
            if (context.player() instanceof class_3222 player) {
                CreativeTransfers.get(player.method_51469().method_8503()).undo(player, packet);
            }
        });
        registrar.playToClient(Reply.TYPE, Reply.CODEC,
            (packet, context) -> Events.post(new ReplyEvent(packet)));
    }

    /**
     * Starts an upload placed at the given anchor with the given transform options.
     */
    public record Begin(
        UUID id, int length, String name, class_2338 anchor, int turns,
        boolean mirrorX, boolean mirrorZ, boolean includeAir, boolean omitEntities,
        boolean copyContents, boolean includeMobs, MaterialOptions options
    ) implements class_8710 {
        /**
         * Short form for callers that set no content copying, mobs or material options:
         * copyContents and includeMobs become false and options becomes MaterialOptions.DEFAULT.
         */
        public Begin(UUID id, int length, String name, class_2338 anchor, int turns,
                     boolean mirrorX, boolean mirrorZ, boolean includeAir, boolean omitEntities) {
            this(id, length, name, anchor, turns, mirrorX, mirrorZ, includeAir, omitEntities,
                false, false, MaterialOptions.DEFAULT);
        }

        /**
         * Same as the full form, with includeMobs set to false.
         */
        public Begin(UUID id, int length, String name, class_2338 anchor, int turns,
                     boolean mirrorX, boolean mirrorZ, boolean includeAir, boolean omitEntities,
                     boolean copyContents, MaterialOptions options) {
            this(id, length, name, anchor, turns, mirrorX, mirrorZ, includeAir, omitEntities,
                copyContents, false, options);
        }

        /// Normalizes mutable anchor coordinates supplied by the packet codec.
        public Begin {
            // Every constructor path, the two short forms and decode included, reaches this line,
            // so the stored anchor is always the method_10062 result.
            anchor = anchor.method_10062();
        }

        public static final class_8710.class_9154<Begin> TYPE = type("creative_begin");

        public static final class_9139<class_9129, Begin> CODEC = new class_9139<>() {
            @Override
            public Begin decode(class_9129 buffer) {
                // Field order must match encode: id, length, name (up to 128 characters), anchor,
                // turns as one unsigned byte, six booleans, then the options read by
                // MaterialNetwork.
                return new Begin(buffer.method_10790(), buffer.method_10816(), buffer.method_10800(128),
                    buffer.method_10811(), buffer.readUnsignedByte(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), MaterialNetwork.readOptions(buffer));
            }

            @Override
            public void encode(class_9129 buffer, Begin begin) {
                buffer.method_10797(begin.id);
                buffer.method_10804(begin.length);
                buffer.method_10788(begin.name, 128);
                buffer.method_10807(begin.anchor);
                // turns goes out as a single byte that decode reads with readUnsignedByte, so only
                // values 0 to 255 come back unchanged.
                buffer.method_52997(begin.turns);
                buffer.method_52964(begin.mirrorX);
                buffer.method_52964(begin.mirrorZ);
                buffer.method_52964(begin.includeAir);
                buffer.method_52964(begin.omitEntities);
                buffer.method_52964(begin.copyContents);
                buffer.method_52964(begin.includeMobs);
                MaterialNetwork.writeOptions(buffer, begin.options);
            }
        };

        @Override
        public class_8710.class_9154<Begin> method_56479() {
            return TYPE;
        }
    }

    /**
     * The constructor checks no bounds; the size limit is applied in encode and by the decode read
     * limit.
     */
    public record Part(UUID id, int offset, byte[] bytes) implements class_8710 {
        /// Copies the source array at packet construction.
        public Part {
            // The array is cloned on entry and in bytes(), so nobody can change a packet's payload
            // after it is built.
            bytes = bytes.clone();
        }

        /// Returns a copy of the payload bytes.
        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        public static final class_8710.class_9154<Part> TYPE = type("creative_part");

        public static final class_9139<class_9129, Part> CODEC = new class_9139<>() {
            @Override
            public Part decode(class_9129 buffer) {
                return new Part(buffer.method_10790(), buffer.method_10816(), buffer.method_10803(PART_BYTES));
            }

            @Override
            public void encode(class_9129 buffer, Part part) {
                // The check comes before anything is written, so an oversized part throws without
                // leaving a partly written packet.
                if (part.bytes.length > PART_BYTES) {
                    throw new IllegalArgumentException("oversized upload part");
                }
                buffer.method_10797(part.id);
                buffer.method_10804(part.offset);
                buffer.method_10813(part.bytes);
            }
        };

        @Override
        public class_8710.class_9154<Part> method_56479() {
            return TYPE;
        }
    }

    /**
     * record is optional. A null record is sent as a false flag with no UUID after it.
     */
    public record Undo(UUID id, UUID record, boolean partial) implements class_8710 {
        /**
         * Undo with no specific record and partial set to false.
         */
        public Undo(UUID id) {
            this(id, null, false);
        }

        public static final class_8710.class_9154<Undo> TYPE = type("creative_undo");

        public static final class_9139<class_9129, Undo> CODEC = new class_9139<>() {
            @Override
            public Undo decode(class_9129 buffer) {
                // The ternary reads the flag and reads the record UUID only when the flag is true;
                // partial is read last, matching encode.
                return new Undo(buffer.method_10790(), buffer.readBoolean()
                    ? buffer.method_10790() : null, buffer.readBoolean());
            }

            @Override
            public void encode(class_9129 buffer, Undo request) {
                buffer.method_10797(request.id);
                buffer.method_52964(request.record != null);
                if (request.record != null) {
                    buffer.method_10797(request.record);
                }
                buffer.method_52964(request.partial);
            }
        };

        @Override
        public class_8710.class_9154<Undo> method_56479() {
            return TYPE;
        }
    }

    public record Reply(
        UUID id, String key, List<String> arguments, boolean terminal
    ) implements class_8710 {
        /**
         * The three-argument form sets terminal to true.
         */
        public Reply(UUID id, String key, List<String> arguments) {
            this(id, key, arguments, true);
        }

        /// Keeps an immutable copy of the translation arguments.
        public Reply {
            // List.copyOf also throws NullPointerException for a null list or a null element.
            arguments = List.copyOf(arguments);
        }

        public static final class_8710.class_9154<Reply> TYPE = type("creative_reply");

        public static final class_9139<class_9129, Reply> CODEC = new class_9139<>() {
            @Override
            public Reply decode(class_9129 buffer) {
                UUID id = buffer.method_10790();
                String key = buffer.method_10800(256);
                int count = buffer.method_10816();
                // At most 4 arguments, each up to 512 characters; the key is capped at 256.
                if (count < 0 || count > 4) {
                    throw new IllegalArgumentException("reply argument count");
                }
                List<String> arguments = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    arguments.add(buffer.method_10800(512));
                }
                // terminal comes after the arguments, as in encode.
                return new Reply(id, key, arguments, buffer.readBoolean());
            }

            @Override
            public void encode(class_9129 buffer, Reply reply) {
                buffer.method_10797(reply.id);
                buffer.method_10788(reply.key, 256);
                buffer.method_10804(reply.arguments.size());
                for (String argument : reply.arguments) {
                    buffer.method_10788(argument, 512);
                }
                buffer.method_52964(reply.terminal);
            }
        };

        @Override
        public class_8710.class_9154<Reply> method_56479() {
            return TYPE;
        }
    }

    /// Client-side event carrying a creative reply.
    public static final class ReplyEvent extends Event {
        public final Reply reply;

        public ReplyEvent(Reply reply) {
            this.reply = reply;
        }
    }
}
