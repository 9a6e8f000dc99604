/*
 * Defines the two packets of a history-browsing exchange. The client sends a Request holding a
 * request UUID, an optional selected entry and a cancel flag, and receives a Page holding up to 32
 * Row summaries, three counts and up to 64 example positions. Requests from a ServerPlayer go to
 * CreativeTransfers.browse, and each Page that arrives on the client is re-posted as a PageEvent.
 * Both codecs write fields in a fixed order that decode reads back identically. Page bounds are
 * enforced in its constructor and again before each list is decoded, and CreativeNetwork.register
 * calls register here.
 */
package com.norlavio.neoforge.network;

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

/** Paged undo-history list. */
public final class HistoryNetwork {

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String id) {
        // Parses "norlavio:" plus the id, so types share CreativeNetwork's namespace, such as
        // norlavio:history_page.
        return new CustomPacketPayload.Type<>(Identifier.parse("norlavio:" + id));
    }

    public static void register(final NetworkRegistry event) {
        // Version "1" applies to this registrar only and is independent of the creative
        // registrar's version.
        var r = event.registrar("1");
        r.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            // Senders that are not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer s) {
                CreativeTransfers.get(s.level().getServer()).browse(s, payload);
            }
        });
        r.playToClient(Page.TYPE, Page.CODEC, (payload, context) -> Events.post(new PageEvent(payload)));
    }

    public record Request(UUID request, UUID selected, boolean cancel) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Request> TYPE = HistoryNetwork.type("history_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Request decode(final RegistryFriendlyByteBuf buf) {
                        // Reads the presence flag, then the optional selected UUID, then cancel; a
                        // false flag yields a null selected.
                        return new Request(buf.readUUID(), buf.readBoolean() ? buf.readUUID() : null, buf.readBoolean());
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Request value) {
                        buf.writeUUID(value.request);
                        buf.writeBoolean(value.selected != null);
                        if (value.selected != null) {
                            buf.writeUUID(value.selected);
                        }
                        buf.writeBoolean(value.cancel);
                    }
                };

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    public record Page(
            UUID request,
            String status,
            List<Row> rows,
            int conflicts,
            int availableBlocks,
            int availableEntities,
            List<BlockPos> examples)
            implements CustomPacketPayload {

        public Page {
            // Both lists are made unmodifiable (null elements throw) before the bound check, so
            // every Page in existence fits the decoder's limits and encode needs no check of its
            // own.
            rows = List.copyOf(rows);
            examples = List.copyOf(examples);
            if (rows.size() > 32 || examples.size() > 64) {
                throw new IllegalArgumentException("History page bound");
            }
        }

        public static final CustomPacketPayload.Type<Page> TYPE = HistoryNetwork.type("history_page");
        public static final StreamCodec<RegistryFriendlyByteBuf, Page> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Page decode(final RegistryFriendlyByteBuf buf) {
                        var request = buf.readUUID();
                        var status = buf.readUtf(64);
                        var rows = new ArrayList<Row>();
                        var count = buf.readVarInt();
                        // The row count is checked before the loop, so a count of 33 or a negative
                        // one fails before any row is read or allocated.
                        if (count < 0 || count > 32) {
                            throw new IllegalArgumentException("History row bound");
                        }
                        for (var index = 0; index < count; index++) {
                            // Row fields are read in declaration order, with string caps of 128
                            // for name, 256 for dimension and 32 for status, the same caps encode
                            // uses.
                            rows.add(new Row(
                                    buf.readUUID(),
                                    buf.readUtf(128),
                                    buf.readUtf(256),
                                    buf.readLong(),
                                    buf.readUtf(32),
                                    buf.readVarInt(),
                                    buf.readVarInt(),
                                    buf.readVarInt(),
                                    buf.readVarInt(),
                                    buf.readBlockPos(),
                                    buf.readBlockPos()));
                        }
                        var conflicts = buf.readVarInt();
                        var blocks = buf.readVarInt();
                        var entities = buf.readVarInt();
                        // count is reused for the example positions, whose limit is 64.
                        count = buf.readVarInt();
                        if (count < 0 || count > 64) {
                            throw new IllegalArgumentException("Conflict bound");
                        }
                        var examples = new ArrayList<BlockPos>();
                        for (var index = 0; index < count; index++) {
                            examples.add(buf.readBlockPos());
                        }
                        // The constructor copies these lists and checks the same bounds again.
                        return new Page(request, status, rows, conflicts, blocks, entities, examples);
                    }

                    @Override
                    public void encode(final RegistryFriendlyByteBuf buf, final Page value) {
                        buf.writeUUID(value.request);
                        buf.writeUtf(value.status, 64);
                        // Rows are written field by field in the order decode reads them; any
                        // change to Row's layout must be made on both sides.
                        buf.writeVarInt(value.rows.size());
                        for (var row : value.rows) {
                            buf.writeUUID(row.id);
                            buf.writeUtf(row.name, 128);
                            buf.writeUtf(row.dimension, 256);
                            buf.writeLong(row.created);
                            buf.writeUtf(row.status, 32);
                            buf.writeVarInt(row.blocks);
                            buf.writeVarInt(row.entities);
                            buf.writeVarInt(row.undoneBlocks);
                            buf.writeVarInt(row.undoneEntities);
                            buf.writeBlockPos(row.min);
                            buf.writeBlockPos(row.max);
                        }
                        // The three counts precede the example list, matching the reads in decode.
                        buf.writeVarInt(value.conflicts);
                        buf.writeVarInt(value.availableBlocks);
                        buf.writeVarInt(value.availableEntities);
                        buf.writeVarInt(value.examples.size());
                        for (var pos : value.examples) {
                            buf.writeBlockPos(pos);
                        }
                    }
                };

        @Override
        public CustomPacketPayload.Type<Page> type() {
            return TYPE;
        }
    }

    public record Row(
            UUID id,
            String name,
            String dimension,
            long created,
            String status,
            int blocks,
            int entities,
            int undoneBlocks,
            int undoneEntities,
            BlockPos min,
            BlockPos max) {
        public Row {
            // Copies min and max to immutable positions so that mutable BlockPos arguments cannot
            // change the row afterwards; null corners throw here.
            min = min.immutable();
            max = max.immutable();
        }
    }

    /**
     * Client-side event that hands one decoded Page to listeners.
     */
    public static final class PageEvent extends Event {
        public final Page page;

        public PageEvent(final Page p) {
            page = p;
        }
    }

    private HistoryNetwork() {}
}
