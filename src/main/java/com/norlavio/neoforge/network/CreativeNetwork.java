/*
 * Defines the custom packets for a chunked creative transfer. The client sends one Begin carrying
 * the transfer's settings, then Part packets carrying byte slices, and may send Undo; each packet
 * carries an id UUID. Server-bound handlers pass each packet, together with its sending
 * ServerPlayer, to the server's CreativeTransfers instance. Replies come back as Reply packets,
 * which the client re-posts as a ReplyEvent. Each record pairs a payload type in the "norlavio"
 * namespace with a hand-written StreamCodec whose read order mirrors its write order field for
 * field, and registration also registers the history packets in the same call.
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

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Creative server transfers. */
@SuppressWarnings("PMD.TooManyMethods")
public final class CreativeNetwork {
    /**
     * Upper bound on one Part's byte array. The encoder checks it, and the decoder passes it to
     * readByteArray as the maximum; 24,576 bytes is 24 × 1024.
     */
    public static final int PART_BYTES = 24_576;
    public static final int MAX_UPLOAD = 67_108_864;

    private CreativeNetwork() {}

    /**
     * Builds a payload type whose identifier is "norlavio" plus the given path, so
     * "creative_begin" gives norlavio:creative_begin.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("norlavio", path));
    }

    public static void register(final NetworkRegistry event) {
        // The string is this registrar's protocol version; HistoryNetwork.register adds its own
        // registrar with a separate version on the same event.
        var registrar = event.registrar("10");
        HistoryNetwork.register(event);
        registrar.playToServer(Begin.TYPE, Begin.CODEC, (payload, context) -> {
            // Packets whose context player is not a ServerPlayer are dropped without reaching
            // CreativeTransfers.
            if (context.player() instanceof ServerPlayer player) {
                CreativeTransfers.get(player.level().getServer()).begin(player, payload);
            }
        });
        registrar.playToServer(Part.TYPE, Part.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                CreativeTransfers.get(player.level().getServer()).part(player, payload);
            }
        });
        registrar.playToServer(Undo.TYPE, Undo.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                CreativeTransfers.get(player.level().getServer()).undo(player, payload);
            }
        });
        // On the client, the decoded reply is wrapped and posted on the platform event bus, so
        // listeners never touch the network context.
        registrar.playToClient(
                Reply.TYPE, Reply.CODEC, (payload, context) -> Events.post(new ReplyEvent(payload)));
    }

    public record Begin(
            UUID id,
            int length,
            String name,
            BlockPos anchor,
            int turns,
            boolean mirrorX,
            boolean mirrorZ,
            boolean includeAir,
            boolean omitEntities,
            boolean copyContents,
            boolean includeMobs,
            MaterialOptions options)
            implements CustomPacketPayload {
        public Begin {
            // Copies the anchor so that a mutable BlockPos changed later by the caller cannot
            // alter this payload; a null anchor throws here.
            anchor = anchor.immutable();
        }

        /**
         * Short form in which copyContents and includeMobs become false and options takes
         * MaterialOptions.DEFAULT.
         */
        public Begin(
                final UUID id,
                final int length,
                final String name,
                final BlockPos anchor,
                final int turns,
                final boolean mirrorX,
                final boolean mirrorZ,
                final boolean includeAir,
                final boolean omitEntities) {
            this(
                    id,
                    length,
                    name,
                    anchor,
                    turns,
                    mirrorX,
                    mirrorZ,
                    includeAir,
                    omitEntities,
                    false,
                    false,
                    MaterialOptions.DEFAULT);
        }

        /**
         * Same as the full form, with includeMobs fixed to false.
         */
        @SuppressWarnings("checkstyle:ParameterNumber")
        public Begin(
                final UUID id,
                final int length,
                final String name,
                final BlockPos anchor,
                final int turns,
                final boolean mirrorX,
                final boolean mirrorZ,
                final boolean includeAir,
                final boolean omitEntities,
                final boolean copyContents,
                final MaterialOptions options) {
            this(
                    id,
                    length,
                    name,
                    anchor,
                    turns,
                    mirrorX,
                    mirrorZ,
                    includeAir,
                    omitEntities,
                    copyContents,
                    false,
                    options);
        }

        public static final CustomPacketPayload.Type<Begin> TYPE = CreativeNetwork.type("creative_begin");
        public static final StreamCodec<RegistryFriendlyByteBuf, Begin> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Begin decode(final RegistryFriendlyByteBuf buf) {
                        // Java evaluates arguments left to right, so the buffer reads follow the
                        // record's component order and must stay in step with encode below.
                        return new Begin(
                                buf.readUUID(),
                                buf.readVarInt(),
                                buf.readUtf(128),
                                buf.readBlockPos(),
                                buf.readUnsignedByte(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                buf.readBoolean(),
                                MaterialNetwork.readOptions(buf));
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Begin value) {
                        buf.writeUUID(value.id);
                        buf.writeVarInt(value.length);
                        buf.writeUtf(value.name, 128);
                        buf.writeBlockPos(value.anchor);
                        buf.writeByte(value.turns);
                        buf.writeBoolean(value.mirrorX);
                        buf.writeBoolean(value.mirrorZ);
                        buf.writeBoolean(value.includeAir);
                        buf.writeBoolean(value.omitEntities);
                        buf.writeBoolean(value.copyContents);
                        buf.writeBoolean(value.includeMobs);
                        // Material options come last, after the six flags, in whatever layout
                        // MaterialNetwork uses.
                        MaterialNetwork.writeOptions(buf, value.options);
                    }
                };

        @Override
        public CustomPacketPayload.Type<Begin> type() {
            return TYPE;
        }
    }

    public record Part(UUID id, int offset, byte[] bytes) implements CustomPacketPayload {
        public Part {
            // The array is cloned here and again in the accessor below, so no caller shares the
            // payload's bytes; the codec reads the field directly, so encoding makes no copy.
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        public static final CustomPacketPayload.Type<Part> TYPE = CreativeNetwork.type("creative_part");
        public static final StreamCodec<RegistryFriendlyByteBuf, Part> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Part decode(final RegistryFriendlyByteBuf buf) {
                        // readByteArray with PART_BYTES rejects an incoming array longer than
                        // 24,576 bytes before allocating it.
                        return new Part(buf.readUUID(), buf.readVarInt(), buf.readByteArray(PART_BYTES));
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Part value) {
                        // Refuses an oversized part on the sending side, so well-formed traffic
                        // never trips the receiver's bound.
                        if (value.bytes.length > PART_BYTES) {
                            throw new IllegalArgumentException("oversized upload part");
                        }
                        buf.writeUUID(value.id);
                        buf.writeVarInt(value.offset);
                        buf.writeByteArray(value.bytes);
                    }
                };

        @Override
        public CustomPacketPayload.Type<Part> type() {
            return TYPE;
        }
    }

    public record Undo(UUID id, UUID record, boolean partial) implements CustomPacketPayload {
        /**
         * Short form with no record id and partial set to false; encode then writes only a false
         * presence flag for record.
         */
        public Undo(final UUID id) {
            this(id, null, false);
        }

        public static final CustomPacketPayload.Type<Undo> TYPE = CreativeNetwork.type("creative_undo");
        public static final StreamCodec<RegistryFriendlyByteBuf, Undo> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Undo decode(final RegistryFriendlyByteBuf buf) {
                        // Reads the presence flag, then the optional record UUID, then partial, in
                        // the same order encode writes them.
                        return new Undo(buf.readUUID(), buf.readBoolean() ? buf.readUUID() : null, buf.readBoolean());
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Undo value) {
                        buf.writeUUID(value.id);
                        // A false flag stands for a null record, so null survives the round trip
                        // without a placeholder UUID.
                        buf.writeBoolean(value.record != null);
                        if (value.record != null) {
                            buf.writeUUID(value.record);
                        }
                        buf.writeBoolean(value.partial);
                    }
                };

        @Override
        public CustomPacketPayload.Type<Undo> type() {
            return TYPE;
        }
    }

    /**
     * Client-side event that hands one decoded Reply to listeners.
     */
    public static final class ReplyEvent extends Event {
        public final Reply reply;

        public ReplyEvent(final Reply reply) {
            this.reply = reply;
        }
    }

    public record Reply(UUID id, String key, List<String> arguments, boolean terminal) implements CustomPacketPayload {
        public Reply {
            // List.copyOf makes the arguments unmodifiable and throws on a null list or a null
            // element.
            arguments = List.copyOf(arguments);
        }

        public Reply(final UUID id, final String key, final List<String> arguments) {
            // Replies built without a terminal flag count as terminal.
            this(id, key, arguments, true);
        }

        public static final CustomPacketPayload.Type<Reply> TYPE = CreativeNetwork.type("creative_reply");
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Reply decode(final RegistryFriendlyByteBuf buf) {
                        var id = buf.readUUID();
                        var key = buf.readUtf(256);
                        var count = buf.readVarInt();
                        // A count outside 0 to 4 aborts decoding before any argument string is
                        // read, so a Reply can only be read with at most four arguments of up to
                        // 512 characters each.
                        if (count < 0 || count > 4) {
                            throw new IllegalArgumentException("reply argument count");
                        }
                        var args = new ArrayList<String>();
                        for (var index = 0; index < count; index++) {
                            args.add(buf.readUtf(512));
                        }
                        // The terminal flag is read after the arguments, matching its position at
                        // the end of encode.
                        return new Reply(id, key, args, buf.readBoolean());
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Reply value) {
                        buf.writeUUID(value.id);
                        buf.writeUtf(value.key, 256);
                        buf.writeVarInt(value.arguments.size());
                        for (var arg : value.arguments) {
                            buf.writeUtf(arg, 512);
                        }
                        buf.writeBoolean(value.terminal);
                    }
                };

        @Override
        public CustomPacketPayload.Type<Reply> type() {
            return TYPE;
        }
    }
}
