/*
 * Defines the messages of a creative upload. The client opens a transfer with Begin, carrying its
 * id, byte length, name, anchor, rotation turns, mirror and inclusion flags and MaterialOptions.
 * It then streams the data in Part messages of at most PART_BYTES each, and can ask for an Undo.
 * For a class_3222 sender, each server-bound message goes to the CreativeTransfers object that get
 * returns for the player's field_13995. The server answers with Reply messages, which the client
 * posts as ReplyEvent, and the id field links every message of one transfer.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.server.CreativeTransfers;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class CreativeNetwork {
    private CreativeNetwork() {}

    public static final int PART_BYTES = 24 * 1024;
    public static final int MAX_UPLOAD = 64 * 1024 * 1024;
    private static <T extends Message> Message.Type<T> type(String path) {
        return new Message.Type<>(new class_2960("norlavio", path));
    }

    public static void register(NetworkRegistry event) {
        // Registration also pulls in HistoryNetwork's messages from the same event, so registering
        // this class covers the history request and page too.
        NetworkRegistry.Registrar registrar = event.registrar("10");
        HistoryNetwork.register(event);
        registrar.playToServer(Begin.TYPE, Begin.CODEC, (message, context) -> {
            class_1657 player = context.player();
            // Messages from a sender that is not a class_3222 are ignored; the same check guards
            // the Part and Undo handlers below.
            if (player instanceof class_3222 serverPlayer)
                CreativeTransfers.get(serverPlayer.field_13995).begin(serverPlayer, message);
        });
        registrar.playToServer(Part.TYPE, Part.CODEC, (message, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer)
                CreativeTransfers.get(serverPlayer.field_13995).part(serverPlayer, message);
        });
        registrar.playToServer(Undo.TYPE, Undo.CODEC, (message, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer)
                CreativeTransfers.get(serverPlayer.field_13995).undo(serverPlayer, message);
        });
        registrar.playToClient(Reply.TYPE, Reply.CODEC, (message, context) ->
                Events.post(new ReplyEvent(message)));
    }

    public record Begin(
            UUID id,
            int length,
            String name,
            class_2338 anchor,
            int turns,
            boolean mirrorX,
            boolean mirrorZ,
            boolean includeAir,
            boolean omitEntities,
            boolean copyContents,
            boolean includeMobs,
            MaterialOptions options
    ) implements Message {
        /**
         * Shorter form for callers without content or mob options: copyContents and includeMobs
         * become false and options becomes MaterialOptions.DEFAULT.
         */
        public Begin(UUID id, int length, String name, class_2338 anchor, int turns,
                boolean mirrorX, boolean mirrorZ, boolean includeAir, boolean omitEntities) {
            this(id, length, name, anchor, turns, mirrorX, mirrorZ, includeAir, omitEntities,
                    false, false, MaterialOptions.DEFAULT);
        }

        /**
         * Form that leaves only includeMobs at false.
         */
        public Begin(UUID id, int length, String name, class_2338 anchor, int turns,
                boolean mirrorX, boolean mirrorZ, boolean includeAir, boolean omitEntities,
                boolean copyContents, MaterialOptions options) {
            this(id, length, name, anchor, turns, mirrorX, mirrorZ, includeAir, omitEntities,
                    copyContents, false, options);
        }

        public Begin {
            // Every construction, including decode and both overloads, ends here, so the stored
            // anchor is always the result of method_10062; a null anchor throws
            // NullPointerException.
            anchor = anchor.method_10062();
        }

        public static final Message.Type<Begin> TYPE = type("creative_begin");
        public static final StreamCodec<NetworkBuffer, Begin> CODEC = new StreamCodec<>() {
            @Override
            public Begin decode(NetworkBuffer in) {
                // Arguments are evaluated left to right, so these reads follow encode's write
                // order exactly: id, length, name, anchor, turns, six flags, then options.
                return new Begin(in.method_10790(), in.method_10816(), in.method_10800(128), in.method_10811(),
                        in.readUnsignedByte(), in.readBoolean(), in.readBoolean(),
                        in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
                        MaterialNetwork.readOptions(in));
            }

            @Override
            public void encode(NetworkBuffer out, Begin value) {
                out.method_10797(value.id());
                out.method_10804(value.length());
                out.method_10788(value.name(), 128);
                out.method_10807(value.anchor());
                // writeByte keeps the low eight bits and decode reads them unsigned, so turns
                // survives the trip only in 0 to 255; for example, 256 arrives as 0.
                out.writeByte(value.turns());
                out.writeBoolean(value.mirrorX());
                out.writeBoolean(value.mirrorZ());
                out.writeBoolean(value.includeAir());
                out.writeBoolean(value.omitEntities());
                out.writeBoolean(value.copyContents());
                out.writeBoolean(value.includeMobs());
                // Options come last in both directions, so their layout is owned by
                // MaterialNetwork's paired writeOptions and readOptions.
                MaterialNetwork.writeOptions(out, value.options());
            }
        };

        @Override public Message.Type<Begin> type() { return TYPE; }
    }

    public record Part(UUID id, int offset, byte[] bytes) implements Message {
        public Part {
            // The payload is copied on the way in and bytes() copies on the way out, so the record
            // never shares its array. Each bytes() call allocates a new copy, and encode makes two
            // such calls.
            bytes = bytes.clone();
        }

        public byte[] bytes() { return bytes.clone(); }

        public static final Message.Type<Part> TYPE = type("creative_part");
        public static final StreamCodec<NetworkBuffer, Part> CODEC = new StreamCodec<>() {
            @Override
            public Part decode(NetworkBuffer in) {
                return new Part(in.method_10790(), in.method_10816(), in.method_10803(PART_BYTES));
            }

            @Override
            public void encode(NetworkBuffer out, Part value) {
                // The size is checked before anything is written, so an oversized part throws
                // without leaving a partial message in the buffer.
                if (value.bytes().length > PART_BYTES) throw new IllegalArgumentException("oversized upload part");
                out.method_10797(value.id());
                out.method_10804(value.offset());
                out.method_10813(value.bytes());
            }
        };

        @Override public Message.Type<Part> type() { return TYPE; }
    }

    public record Undo(UUID id, UUID record, boolean partial) implements Message {
        /**
         * Short form for an undo with no record id and partial off.
         */
        public Undo(UUID id) { this(id, null, false); }
        public static final Message.Type<Undo> TYPE = type("creative_undo");
        public static final StreamCodec<NetworkBuffer, Undo> CODEC = new StreamCodec<>() {
            @Override
            public Undo decode(NetworkBuffer in) {
                // A boolean flag precedes the optional record id; false means the id is absent and
                // it decodes as null.
                return new Undo(in.method_10790(), in.readBoolean() ? in.method_10790() : null,
                        in.readBoolean());
            }

            @Override
            public void encode(NetworkBuffer out, Undo value) {
                out.method_10797(value.id());
                out.writeBoolean(value.record() != null);
                if (value.record() != null) out.method_10797(value.record());
                out.writeBoolean(value.partial());
            }
        };

        @Override public Message.Type<Undo> type() { return TYPE; }
    }

    public record Reply(UUID id, String key, List<String> arguments, boolean terminal) implements Message {
        /**
         * Replies built without the flag are terminal.
         */
        public Reply(UUID id, String key, List<String> arguments) { this(id, key, arguments, true); }
        public Reply {
            // List.copyOf makes the arguments unmodifiable and throws on a null list or a null
            // element, so every Reply carries a non-null list.
            arguments = List.copyOf(arguments);
        }

        public static final Message.Type<Reply> TYPE = type("creative_reply");
        public static final StreamCodec<NetworkBuffer, Reply> CODEC = new StreamCodec<>() {
            @Override
            public Reply decode(NetworkBuffer in) {
                UUID id = in.method_10790();
                String key = in.method_10800(256);
                int count = in.method_10816();
                // The count is checked before any argument is read, so at most four strings, each
                // read with limit 512, are taken. A Reply encoded with five arguments fails here
                // on the receiving side.
                if (count < 0 || count > 4) throw new IllegalArgumentException("reply argument count");
                List<String> values = new ArrayList<>();
                for (int i = 0; i < count; i++) values.add(in.method_10800(512));
                // terminal is read after the arguments, matching its position at the end of
                // encode.
                return new Reply(id, key, values, in.readBoolean());
            }

            @Override
            public void encode(NetworkBuffer out, Reply value) {
                out.method_10797(value.id());
                out.method_10788(value.key(), 256);
                out.method_10804(value.arguments().size());
                for (String argument : value.arguments()) out.method_10788(argument, 512);
                out.writeBoolean(value.terminal());
            }
        };

        @Override public Message.Type<Reply> type() { return TYPE; }
    }

    public static final class ReplyEvent extends Event {
        public final Reply reply;

        public ReplyEvent(Reply reply) {
            this.reply = reply;
        }
    }
}
