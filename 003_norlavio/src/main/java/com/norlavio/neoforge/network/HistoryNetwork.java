/*
 * Lets a client browse the creative transfer history on the server. A Request carries a request
 * id, an optional selected record and a cancel flag, and goes to CreativeTransfers.browse for a
 * class_3222 sender. The server answers with a Page of up to 32 Row summaries, conflict and
 * availability counts, and up to 64 example positions, which the client posts as a PageEvent. Row
 * is not a message of its own; it exists only inside a Page's encoding.
 */
package com.norlavio.neoforge.network;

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

public final class HistoryNetwork {
    private HistoryNetwork() {}
    private static <T extends Message> Message.Type<T> type(String id) {
        return new Message.Type<>(new class_2960("norlavio:" + id));
    }

    public static void register(NetworkRegistry event) {
        // This registrar is obtained separately from CreativeNetwork's, with its own argument "1".
        NetworkRegistry.Registrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (message, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer)
                CreativeTransfers.get(serverPlayer.field_13995).browse(serverPlayer, message);
        });
        registrar.playToClient(Page.TYPE, Page.CODEC, (message, context) -> Events.post(new PageEvent(message)));
    }

    public record Request(UUID request, UUID selected, boolean cancel) implements Message {
        public static final Message.Type<Request> TYPE = type("history_request");
        public static final StreamCodec<NetworkBuffer, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(NetworkBuffer in) {
                // The selected id is optional: a true flag means it follows, and false decodes as
                // null; cancel always comes last.
                return new Request(in.method_10790(), in.readBoolean() ? in.method_10790() : null, in.readBoolean());
            }
            @Override public void encode(NetworkBuffer out, Request value) {
                out.method_10797(value.request());
                out.writeBoolean(value.selected() != null);
                if (value.selected() != null) out.method_10797(value.selected());
                out.writeBoolean(value.cancel());
            }
        };
        @Override public Message.Type<Request> type() { return TYPE; }
    }

    public record Row(UUID id, String name, String dimension, long created, String status, int blocks,
            int entities, int undoneBlocks, int undoneEntities, class_2338 min, class_2338 max) {
        public Row {
            // Both corners are stored as the result of method_10062, so every Row, decoded or
            // built locally, holds those values; null corners throw.
            min = min.method_10062();
            max = max.method_10062();
        }
    }

    public record Page(UUID request, String status, List<Row> rows, int conflicts,
            int availableBlocks, int availableEntities, List<class_2338> examples) implements Message {
        public Page {
            // The lists are copied before their sizes are checked, so a caller that edits its own
            // list afterwards cannot change the page or slip past the bound.
            rows = List.copyOf(rows);
            examples = List.copyOf(examples);
            // These limits match the count checks in decode, so a page this constructor accepts
            // also passes those checks.
            if (rows.size() > 32 || examples.size() > 64)
                throw new IllegalArgumentException("History page bound");
        }

        public static final Message.Type<Page> TYPE = type("history_page");
        public static final StreamCodec<NetworkBuffer, Page> CODEC = new StreamCodec<>() {
            @Override public Page decode(NetworkBuffer in) {
                UUID id = in.method_10790();
                String status = in.method_10800(64);
                List<Row> rows = new ArrayList<>();
                int count = in.method_10816();
                // Checking the count before the loop bounds the reads to 32 rows, whatever count
                // the sender wrote.
                if (count < 0 || count > 32) throw new IllegalArgumentException("History row bound");
                for (int i = 0; i < count; i++) {
                    // Row fields are read left to right in argument order: id, name, dimension,
                    // created, status, four counts, then min and max. The string limits 128, 256
                    // and 32 match the ones encode passes.
                    rows.add(new Row(in.method_10790(), in.method_10800(128), in.method_10800(256),
                            in.readLong(), in.method_10800(32), in.method_10816(), in.method_10816(),
                            in.method_10816(), in.method_10816(), in.method_10811(), in.method_10811()));
                }
                // Three counts sit between the row list and the example list, in the order
                // conflicts, available blocks, available entities.
                int conflicts = in.method_10816();
                int blocks = in.method_10816();
                int entities = in.method_10816();
                count = in.method_10816();
                // A negative count or one over 64 aborts decoding before any position is read.
                if (count < 0 || count > 64) throw new IllegalArgumentException("Conflict bound");
                List<class_2338> examples = new ArrayList<>();
                for (int i = 0; i < count; i++) examples.add(in.method_10811());
                return new Page(id, status, rows, conflicts, blocks, entities, examples);
            }
            @Override public void encode(NetworkBuffer out, Page value) {
                out.method_10797(value.request());
                out.method_10788(value.status(), 64);
                out.method_10804(value.rows().size());
                for (Row row : value.rows()) {
                    out.method_10797(row.id());
                    out.method_10788(row.name(), 128);
                    out.method_10788(row.dimension(), 256);
                    out.writeLong(row.created());
                    out.method_10788(row.status(), 32);
                    out.method_10804(row.blocks());
                    out.method_10804(row.entities());
                    out.method_10804(row.undoneBlocks());
                    out.method_10804(row.undoneEntities());
                    out.method_10807(row.min());
                    out.method_10807(row.max());
                }
                out.method_10804(value.conflicts());
                out.method_10804(value.availableBlocks());
                out.method_10804(value.availableEntities());
                // The example count is written just before the positions so decode can check it
                // first; the row count works the same way.
                out.method_10804(value.examples().size());
                for (class_2338 example : value.examples()) out.method_10807(example);
            }
        };
        @Override public Message.Type<Page> type() { return TYPE; }
    }

    public static final class PageEvent extends Event {
        public final Page page;
        public PageEvent(Page page) { this.page = page; }
    }
}
