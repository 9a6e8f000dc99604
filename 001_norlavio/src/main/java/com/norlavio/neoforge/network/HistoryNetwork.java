/*
 * Carries creative history browsing. The client sends a Request naming its browse request, an
 * optional selected entry and a cancel flag; the server passes it to CreativeTransfers.browse for
 * the sender's server. The server replies with a Page, which the client posts as a PageEvent. A
 * Page holds up to 32 Row summaries, counts of conflicts and of available blocks and entities, and
 * up to 64 example positions. The constructor checks both bounds, and decoding checks them again
 * before reading.
 */
package com.norlavio.neoforge.network;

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

/** Creative history browsing with bounded result pages. */
public final class HistoryNetwork {
    /**
     * Builds the id from one "norlavio:" string; for example, "history_page" gives
     * norlavio:history_page.
     */
    private static <T extends class_8710> class_8710.class_9154<T> type(String id) {
        return new class_8710.class_9154<>(class_2960.method_60654("norlavio:" + id));
    }

    /// Registers creative history browse and page packets.
    public static void register(NetworkRegistry event) {
        // Opens its own registrar with version "1", separate from the one CreativeNetwork uses.
        var registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (packet, context) -> {
            if (context.player() instanceof class_3222 player) {
                CreativeTransfers.get(player.method_51469().method_8503()).browse(player, packet);
            }
        });
        registrar.playToClient(Page.TYPE, Page.CODEC,
            (packet, context) -> Events.post(new PageEvent(packet)));
    }

    /// One history entry summary with its bounding corners.
    public record Row(
        UUID id, String name, String dimension, long created, String status,
        int blocks, int entities, int undoneBlocks, int undoneEntities, class_2338 min, class_2338 max
    ) {
        /// Stores immutable copies of the corners.
        public Row {
            // The corners are replaced this way for rows built on the server and for rows built in
            // decode alike.
            min = min.method_10062();
            max = max.method_10062();
        }
    }

    /**
     * selected is optional and goes out as a flag, followed by the UUID only when it is present.
     */
    public record Request(UUID request, UUID selected, boolean cancel) implements class_8710 {
        public static final class_8710.class_9154<Request> TYPE = type("history_request");

        public static final class_9139<class_9129, Request> CODEC = new class_9139<>() {
            @Override
            public Request decode(class_9129 buffer) {
                return new Request(buffer.method_10790(), buffer.readBoolean()
                    ? buffer.method_10790() : null, buffer.readBoolean());
            }

            @Override
            public void encode(class_9129 buffer, Request request) {
                buffer.method_10797(request.request);
                buffer.method_52964(request.selected != null);
                if (request.selected != null) {
                    buffer.method_10797(request.selected);
                }
                buffer.method_52964(request.cancel);
            }
        };

        @Override
        public class_8710.class_9154<Request> method_56479() {
            return TYPE;
        }
    }

    public record Page(
        UUID request, String status, List<Row> rows, int conflicts,
        int availableBlocks, int availableEntities, List<class_2338> examples
    ) implements class_8710 {
        /**
         * A full canonical constructor is used so the bound check runs on the copied lists.
         * List.copyOf also throws for a null list or a null entry.
         */
        public Page(UUID request, String status, List<Row> rows, int conflicts,
                    int availableBlocks, int availableEntities, List<class_2338> examples) {
            rows = List.copyOf(rows);
            examples = List.copyOf(examples);
            // Both bounds are inclusive: 32 rows and 64 examples pass, while 33 or 65 throw.
            if (rows.size() > 32 || examples.size() > 64) {
                throw new IllegalArgumentException("History page bound");
            }
            this.request = request;
            this.status = status;
            this.rows = rows;
            this.conflicts = conflicts;
            this.availableBlocks = availableBlocks;
            this.availableEntities = availableEntities;
            this.examples = examples;
        }

        public static final class_8710.class_9154<Page> TYPE = type("history_page");

        public static final class_9139<class_9129, Page> CODEC = new class_9139<>() {
            @Override
            public Page decode(class_9129 buffer) {
                UUID request = buffer.method_10790();
                String status = buffer.method_10800(64);
                ArrayList<Row> rows = new ArrayList<>();
                // The row count is checked before any Row is read, so a count such as 1000 fails
                // before any row data is read.
                int count = buffer.method_10816();
                if (count < 0 || count > 32) {
                    throw new IllegalArgumentException("History row bound");
                }
                for (int index = 0; index < count; index++) {
                    // Row fields are read in encode order: id, name (128), dimension (256),
                    // created as a long, status (32), four counts, then the min and max corners.
                    rows.add(new Row(buffer.method_10790(), buffer.method_10800(128), buffer.method_10800(256),
                        buffer.readLong(), buffer.method_10800(32), buffer.method_10816(),
                        buffer.method_10816(), buffer.method_10816(), buffer.method_10816(),
                        buffer.method_10811(), buffer.method_10811()));
                }
                // The three page counts come after the rows and before the example list.
                int conflicts = buffer.method_10816();
                int blocks = buffer.method_10816();
                int entities = buffer.method_10816();
                // count is reused for the example list and capped at 64, as the constructor does.
                count = buffer.method_10816();
                if (count < 0 || count > 64) {
                    throw new IllegalArgumentException("Conflict bound");
                }
                ArrayList<class_2338> examples = new ArrayList<>();
                for (int index = 0; index < count; index++) {
                    examples.add(buffer.method_10811());
                }
                return new Page(request, status, rows, conflicts, blocks, entities, examples);
            }

            @Override
            public void encode(class_9129 buffer, Page page) {
                buffer.method_10797(page.request);
                // Status is written with a 64-character limit, the same one decode uses to read
                // it.
                buffer.method_10788(page.status, 64);
                buffer.method_10804(page.rows.size());
                for (Row row : page.rows) {
                    buffer.method_10797(row.id);
                    buffer.method_10788(row.name, 128);
                    buffer.method_10788(row.dimension, 256);
                    buffer.method_52974(row.created);
                    buffer.method_10788(row.status, 32);
                    buffer.method_10804(row.blocks);
                    buffer.method_10804(row.entities);
                    buffer.method_10804(row.undoneBlocks);
                    buffer.method_10804(row.undoneEntities);
                    buffer.method_10807(row.min);
                    buffer.method_10807(row.max);
                }
                buffer.method_10804(page.conflicts);
                buffer.method_10804(page.availableBlocks);
                buffer.method_10804(page.availableEntities);
                buffer.method_10804(page.examples.size());
                for (class_2338 pos : page.examples) {
                    buffer.method_10807(pos);
                }
            }
        };

        @Override
        public class_8710.class_9154<Page> method_56479() {
            return TYPE;
        }
    }

    /** Client-side event carrying one history page. */
    public static final class PageEvent extends Event {
        public final Page page;

        public PageEvent(Page page) {
            this.page = page;
        }
    }

    private HistoryNetwork() {}
}
