/*
 * Carries the rules screen: clients send a Request with an Action, a name and rule JSON, which
 * goes to the RulesService of the sender's server, and receive a View listing rule entries with
 * their status, ids and targets. The server builds Views through boundedView, which clips every
 * string to the codec limits and stops adding rows once an estimated byte budget or MAX_ROWS is
 * reached, marking the View truncated. The decoder checks each count against MAX_ROWS or MAX_IDS
 * before reading, and the View constructor checks the row count again.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.server.RulesService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class RulesNetwork {
    /**
     * Read and write limit for rule JSON in both codecs; boundedView blanks any json longer than
     * this instead of clipping it.
     */
    public static final int MAX_JSON = 16 * 1024;
    /**
     * Highest row count a View may hold, checked in the constructor, in decode and in boundedView.
     */
    public static final int MAX_ROWS = 1024;
    /**
     * Per-row cap on both ids and targets, checked in decode and applied with limit in
     * boundedView.
     */
    public static final int MAX_IDS = 64;

    /** Do not reorder without bumping the network protocol. */
    public enum Action { OPEN, CLOSE, SAVE, DELETE }

    private static <T extends class_8710> class_8710.class_9154<T> type(final String path) {
        return new class_8710.class_9154<>(class_2960.method_60654("norlavio:" + path));
    }

    /**
     * name uses the limit 64 and json MAX_JSON on both sides; the three-argument form sets request
     * to new UUID(0L, 0L).
     */
    public record Request(Action action, String name, String json, UUID request)
            implements class_8710 {
        public Request(final Action action, final String name, final String json) {
            this(action, name, json, new UUID(0L, 0L));
        }
        public static final class_8710.class_9154<Request> TYPE = type("rules_request");
        public static final class_9139<class_9129, Request> CODEC = new class_9139<>() {
            @Override public Request decode(final class_9129 buffer) {
                return new Request(buffer.method_10818(Action.class), buffer.method_10800(64),
                        buffer.method_10800(MAX_JSON), buffer.method_10790());
            }
            @Override public void encode(final class_9129 buffer, final Request value) {
                buffer.method_10817(value.action()); buffer.method_10788(value.name(), 64);
                buffer.method_10788(value.json(), MAX_JSON); buffer.method_10797(value.request());
            }
        };
        @Override public class_8710.class_9154<Request> method_56479() { return TYPE; }
    }

    /**
     * The five-argument form sets request to new UUID(0L, 0L).
     */
    public record View(boolean canEdit, String result, String detail, boolean truncated,
                       List<SchematicRules.Entry> rows, UUID request) implements class_8710 {
        public View(final boolean canEdit, final String result, final String detail,
                    final boolean truncated, final List<SchematicRules.Entry> rows) {
            this(canEdit, result, detail, truncated, rows, new UUID(0L, 0L));
        }
        /**
         * Runs for every View, including the five-argument form and decode: copies rows into an
         * unmodifiable list and rejects more than MAX_ROWS, so a View made outside boundedView can
         * still throw.
         */
        public View {
            rows = List.copyOf(rows);
            if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("Rule list limit");
        }
        public static final class_8710.class_9154<View> TYPE = type("rules_view");
        public static final class_9139<class_9129, View> CODEC = new class_9139<>() {
            @Override public View decode(final class_9129 buffer) {
                final boolean canEdit = buffer.readBoolean();
                final String result = buffer.method_10800(64);
                final String detail = buffer.method_10800(512);
                final boolean truncated = buffer.readBoolean();
                // Counts are validated before their loops so a bad count fails before any row or
                // id is read.
                final int count = buffer.method_10816();
                if (count < 0 || count > MAX_ROWS) throw new IllegalArgumentException("Rule list limit");
                final ArrayList<SchematicRules.Entry> rows = new ArrayList<>();
                for (int row = 0; row < count; row++) {
                    final SchematicRules.Source source = buffer.method_10818(SchematicRules.Source.class);
                    final String name = buffer.method_10800(256);
                    final String json = buffer.method_10800(MAX_JSON);
                    final String kind = buffer.method_10800(16);
                    final int idCount = buffer.method_10816();
                    if (idCount < 0 || idCount > MAX_IDS) throw new IllegalArgumentException("Rule id limit");
                    final ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < idCount; i++) ids.add(buffer.method_10800(256));
                    final SchematicRules.Status status = buffer.method_10818(SchematicRules.Status.class);
                    final String message = buffer.method_10800(512);
                    final int targetCount = buffer.method_10816();
                    if (targetCount < 0 || targetCount > MAX_IDS) throw new IllegalArgumentException("Target limit");
                    final ArrayList<SchematicRules.Target> targets = new ArrayList<>();
                    for (int i = 0; i < targetCount; i++) {
                        targets.add(new SchematicRules.Target(buffer.method_10800(256), buffer.method_10818(
                                SchematicRules.Status.class)));
                    }
                    // ids are copied unmodifiable while targets are passed as the ArrayList built
                    // here.
                    rows.add(new SchematicRules.Entry(source, name, json, kind, List.copyOf(ids),
                            status, message, targets));
                }
                // The request id comes after all rows, matching encode, which writes it last.
                return new View(canEdit, result, detail, truncated, rows, buffer.method_10790());
            }
            @Override public void encode(final class_9129 buffer, final View value) {
                buffer.method_52964(value.canEdit()); buffer.method_10788(value.result(), 64);
                buffer.method_10788(value.detail(), 512); buffer.method_52964(value.truncated());
                buffer.method_10804(value.rows().size());
                for (final SchematicRules.Entry row : value.rows()) {
                    buffer.method_10817(row.source()); buffer.method_10788(row.name(), 256);
                    buffer.method_10788(row.json(), MAX_JSON); buffer.method_10788(row.kind(), 16);
                    buffer.method_10804(row.ids().size());
                    for (final String id : row.ids()) buffer.method_10788(id, 256);
                    buffer.method_10817(row.status()); buffer.method_10788(row.message(), 512);
                    buffer.method_10804(row.targets().size());
                    for (final SchematicRules.Target target : row.targets()) {
                        buffer.method_10788(target.id(), 256); buffer.method_10817(target.status());
                    }
                }
                buffer.method_10797(value.request());
            }
        };
        @Override public class_8710.class_9154<View> method_56479() { return TYPE; }
    }

    /**
     * Clips each entry field by field, estimates its encoded size and adds it while the budget and
     * MAX_ROWS allow. It stops at the first entry that does not fit, so later smaller entries are
     * dropped too, and truncated is set; it stays false only when every source entry was taken.
     */
    public static View boundedView(final boolean canEdit, final String result, final String detail,
                                   final List<SchematicRules.Entry> source, final UUID request) {
        final ArrayList<SchematicRules.Entry> rows = new ArrayList<>();
        // Byte budget for all rows so the encoded packet stays within the payload size limit
        int budget = 895904;
        boolean truncated = false;
        for (final SchematicRules.Entry entry : source) {
            // Oversized JSON is dropped whole, as clipping would leave broken JSON text.
            final String json = entry.json().length() > MAX_JSON ? "" : entry.json();
            final SchematicRules.Entry bounded = new SchematicRules.Entry(entry.source(),
                    clip(entry.name(), 256), json, clip(entry.kind(), 16),
                    entry.ids().stream().limit(MAX_IDS).map(value -> clip(value, 256)).toList(),
                    entry.status(), clip(entry.message(), 512),
                    entry.targets().stream().limit(MAX_IDS).map(value -> new SchematicRules.Target(
                            clip(value.id(), 256), value.status())).toList());
            // Estimate is 20 bytes of fixed parts, wire() for each string and wire(id) plus 5 per
            // target. Example: name "a", json "", kind "b", message "", no ids or targets gives 20
            // + 6 + 5 + 6 + 5 = 42.
            final int size = 20 + wire(bounded.name()) + wire(bounded.json())
                    + wire(bounded.kind()) + wire(bounded.message())
                    + bounded.ids().stream().mapToInt(value -> wire(value)).sum()
                    + bounded.targets().stream().mapToInt(value -> wire(value.id()) + 5).sum();
            // The row check fires only when a 1025th entry arrives, so a source of exactly 1024
            // fitting entries is not marked truncated.
            if (rows.size() >= MAX_ROWS || size > budget) { truncated = true; break; }
            budget -= size; rows.add(bounded);
        }
        // result and detail are clipped to the limits their codec uses, 64 and 512.
        return new View(canEdit, clip(result, 64), clip(detail, 512), truncated, rows, request);
    }

    /**
     * Counts 5 extra bytes plus the UTF-8 length, e.g. "abc" gives 8 and "é" gives 7.
     */
    private static int wire(final String value) {
        return 5 + value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Limits are in chars, while wire counts bytes. If the last kept char would be a high
     * surrogate the cut moves one earlier so no surrogate pair is split, e.g. max 4 with a high
     * surrogate at index 3 returns the first 3 chars.
     */
    private static String clip(final String value, final int max) {
        if (value.length() <= max) return value;
        final int end = Character.isHighSurrogate(value.charAt(max - 1)) ? max - 1 : max;
        return value.substring(0, end);
    }

    public static final class ViewEvent extends Event {
        public final View view;
        public ViewEvent(final View view) { this.view = view; }
    }

    /**
     * Requests go to the RulesService of the sender's server only when the sender is a class_3222;
     * each View received on the client is posted as a ViewEvent.
     */
    public static void register(final NetworkRegistry registry) {
        final NetworkRegistry.Registrar registrar = registry.registrar("3");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (context.player() instanceof class_3222 player)
                RulesService.get(player.method_51469().method_8503()).request(player, payload);
        });
        registrar.playToClient(View.TYPE, View.CODEC, (payload, context) -> Events.post(new ViewEvent(payload)));
    }

    private RulesNetwork() {}
}
