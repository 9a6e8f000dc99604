/*
 * Defines the messages that carry material and verification requests from a client editor to the
 * server, and pages of results back, with codecs that write and read each field in a fixed order
 * and reject out-of-range lengths on decode. register routes the Begin, Part, Refresh and Verify
 * requests to the MaterialService of the sending player's field_13995, and turns each received
 * Page or Verified message into a client event posted on Events. Drafts, options, rows and manual
 * mob entries share helper readers and writers, so a change to one side's field order must be
 * mirrored on the other, or every later field decodes wrongly.
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NbtBudget;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Material and verification messages with bounded codecs, plus client events
 * for the pages they receive.
 */
public final class MaterialNetwork {

    /**
     * readPage accepts at most this many rows in one Page; a page declaring 33 rows fails in count
     * before any row is read.
     */
    public static final int ROWS_PER_PAGE = 32;

    private MaterialNetwork() {
    }

    /** One live editor draft. */
    public record Draft(class_2338 anchor, int turns, boolean mirrorX, boolean mirrorZ, MaterialOptions options) {

        /**
         * Normalises anchor through method_10062 before storing it, and accepts only turns values
         * 0 to 3, so a decoded turns byte of 4 or more makes readDraft throw.
         */
        public Draft {
            anchor = anchor.method_10062();

            if (turns < 0 || turns > 3) {
                throw new IllegalArgumentException("rotation");
            }
        }

        /**
         * Builds the core transform from the anchor's three coordinates and keeps turns and both
         * mirror flags unchanged.
         */
        public PlacementTransform transform() {
            return new PlacementTransform(new GridPos(anchor.method_10263(), anchor.method_10264(),
                    anchor.method_10260()), turns, mirrorX, mirrorZ);
        }
    }

    /**
     * Builds a type id in the norlavio namespace from baseName; T is inferred from the field the
     * result is assigned to.
     */
    private static <T extends Message> Message.Type<T> type(String baseName) {
        return new Message.Type<>(new class_2960("norlavio", baseName));
    }

    /**
     * Adapts a decoder function and an encoder consumer into a StreamCodec and passes each call
     * straight through; all field order and bounds checks live in the lambdas given here.
     */
    private static <T> StreamCodec<NetworkBuffer, T> codec(Function<NetworkBuffer, T> decoder,
            BiConsumer<NetworkBuffer, T> encoder) {
        return new StreamCodec<>() {
            @Override
            public T decode(NetworkBuffer buffer) {
                return decoder.apply(buffer);
            }

            @Override
            public void encode(NetworkBuffer buffer, T value) {
                encoder.accept(buffer, value);
            }
        };
    }

    /**
     * Registers the server-bound Begin, Part, Refresh and Verify handlers and the client-bound
     * Page and Verified handlers on the registrar obtained for "8", then passes the same event to
     * the rules, capture and access networks.
     */
    public static void register(NetworkRegistry event) {
        var registrar = event.registrar("8");

        // Server handlers act only when the context player is a class_3222; for any other player
        // the message is ignored. Each looks up the MaterialService for that player's field_13995
        // and hands it the decoded message.
        registrar.playToServer(Begin.TYPE, Begin.CODEC, (message, context) -> {
            var player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.field_13995).begin(serverPlayer, message);
            }
        });
        registrar.playToServer(Part.TYPE, Part.CODEC, (message, context) -> {
            var player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.field_13995).part(serverPlayer, message);
            }
        });
        registrar.playToServer(Refresh.TYPE, Refresh.CODEC, (message, context) -> {
            var player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.field_13995).refresh(serverPlayer, message);
            }
        });
        // Client-bound pages are not processed here; they are wrapped in a PageEvent and posted so
        // listeners can consume them.
        registrar.playToClient(Page.TYPE, Page.CODEC, (message, context) -> Events.post(new PageEvent(message)));

        registrar.playToServer(Verify.TYPE, Verify.CODEC, (message, context) -> {
            var player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.field_13995).verify(serverPlayer, message);
            }
        });
        registrar.playToClient(Verified.TYPE, Verified.CODEC, (message, context) ->
                Events.post(new VerifiedEvent(message)));

        RulesNetwork.register(event);
        CaptureNetwork.register(event);
        AccessNetwork.register(event);
    }

    /** Requests one verification page. */
    public record Verify(java.util.UUID source, java.util.UUID request, Draft draft, int cursor, String filter,
            int layer) implements Message {

        static final Message.Type<Verify> TYPE = MaterialNetwork.type("verify");

        /**
         * Java evaluates constructor arguments left to right, so the reads happen in the order the
         * encoder writes: source, request, draft, cursor, filter with the 32 limit, then layer.
         */
        public static final StreamCodec<NetworkBuffer, Verify> CODEC = MaterialNetwork.codec(
                buffer -> new Verify(buffer.method_10790(), buffer.method_10790(),
                        MaterialNetwork.readDraft(buffer), buffer.method_10816(),
                        buffer.method_10800(32), buffer.readInt()),
                (buffer, message) -> {
                    buffer.method_10797(message.source);
                    buffer.method_10797(message.request);
                    MaterialNetwork.writeDraft(buffer, message.draft);
                    buffer.method_10804(message.cursor);
                    buffer.method_10788(message.filter, 32);
                    buffer.writeInt(message.layer);
                });

        @Override
        public Type<Verify> type() {
            return TYPE;
        }
    }

    /**
     * One reported mismatch at pos; the codec bounds kind at 32 and expected and actual at 512
     * each.
     */
    public record Issue(class_2338 pos, String kind, String expected, String actual) {
    }

    public record Verified(java.util.UUID request, String status, int next, boolean complete, List<Issue> issues)
            implements Message {

        /**
         * Copies issues so the page cannot change after construction, and refuses more than 64
         * issues or a negative next, matching the decoder's cap of 64; List.copyOf also rejects a
         * null issue.
         */
        public Verified {
            issues = List.copyOf(issues);

            if (issues.size() > 64 || next < 0) {
                throw new IllegalArgumentException("Verification page");
            }
        }

        static final Message.Type<Verified> TYPE = MaterialNetwork.type("verified");

        public static final StreamCodec<NetworkBuffer, Verified> CODEC = MaterialNetwork.codec(buffer -> {
            var request = buffer.method_10790();
            var status = buffer.method_10800(32);
            var next = buffer.method_10816();
            var complete = buffer.readBoolean();
            final var issues = new ArrayList<Issue>();

            // count rejects a length above 64 before the loop runs, so an oversize length fails
            // before any Issue is read.
            for (var count = MaterialNetwork.count(buffer, 64); count > 0; --count) {
                issues.add(new Issue(buffer.method_10811(), buffer.method_10800(32),
                        buffer.method_10800(512), buffer.method_10800(512)));
            }

            return new Verified(request, status, next, complete, issues);
        }, (buffer, message) -> {
            buffer.method_10797(message.request);
            buffer.method_10788(message.status, 32);
            buffer.method_10804(message.next);
            buffer.writeBoolean(message.complete);
            // The issue count is the list size, which the compact constructor has already limited
            // to 64.
            buffer.method_10804(message.issues.size());

            for (var issue : message.issues) {
                buffer.method_10807(issue.pos);
                buffer.method_10788(issue.kind, 32);
                buffer.method_10788(issue.expected, 512);
                buffer.method_10788(issue.actual, 512);
            }
        });

        @Override
        public Type<Verified> type() {
            return TYPE;
        }
    }

    /** Client-local event carrying one decoded verification page. */
    public static final class VerifiedEvent extends Event {

        public final Verified page;

        public VerifiedEvent(Verified page) {
            this.page = page;
        }
    }

    /** Begins one payload that is sent in parts. */
    public record Begin(java.util.UUID source, java.util.UUID request, int length, Draft draft) implements Message {

        static final Message.Type<Begin> TYPE = MaterialNetwork.type("materials_begin");

        /**
         * Fields go out as source, request, length, then the draft, and the decoder reads them
         * back in that order.
         */
        public static final StreamCodec<NetworkBuffer, Begin> CODEC = MaterialNetwork.codec(
                buffer -> new Begin(buffer.method_10790(), buffer.method_10790(),
                        buffer.method_10816(), MaterialNetwork.readDraft(buffer)),
                (buffer, message) -> {
                    buffer.method_10797(message.source);
                    buffer.method_10797(message.request);
                    buffer.method_10804(message.length);
                    MaterialNetwork.writeDraft(buffer, message.draft);
                });

        @Override
        public Type<Begin> type() {
            return TYPE;
        }
    }

    /** Part of one assembled payload. */
    public record Part(java.util.UUID source, int offset, byte[] bytes) implements Message {

        static final Message.Type<Part> TYPE = MaterialNetwork.type("materials_part");

        /**
         * offset and bytes are read in write order; 24576 is the limit passed when reading the
         * byte array.
         */
        public static final StreamCodec<NetworkBuffer, Part> CODEC = MaterialNetwork.codec(
                buffer -> new Part(buffer.method_10790(), buffer.method_10816(),
                        buffer.method_10803(24576)),
                (buffer, message) -> {
                        buffer.method_10797(message.source);
                        buffer.method_10804(message.offset);

                        buffer.method_10813(message.bytes);
                    });

        /**
         * Clones the incoming array, and bytes() clones again on every read, so neither the
         * sender's array nor a caller's copy can alter the stored part.
         */
        public Part {
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            return bytes.clone();
        }

        @Override
        public Type<Part> type() {
            return TYPE;
        }
    }

    /**
     * Carries only identifiers and the draft, with no length or payload, and is handed to
     * MaterialService.refresh.
     */
    public record Refresh(java.util.UUID source, java.util.UUID request, Draft draft) implements Message {

        static final Message.Type<Refresh> TYPE = MaterialNetwork.type("materials_refresh");

        public static final StreamCodec<NetworkBuffer, Refresh> CODEC = MaterialNetwork.codec(
                buffer -> new Refresh(buffer.method_10790(), buffer.method_10790(),
                        MaterialNetwork.readDraft(buffer)),
                (buffer, message) -> {
                        buffer.method_10797(message.source);
                        buffer.method_10797(message.request);

                        MaterialNetwork.writeDraft(buffer, message.draft);
                    });

        @Override
        public Type<Refresh> type() {
            return TYPE;
        }
    }

    /**
     * One page of a material snapshot for request: page is zero-based and must be below pages, and
     * the four long counters and unavailable travel after the row, source and problem lists.
     */
    public record Page(java.util.UUID request, String status, int page, int pages, List<MaterialSnapshot.Row> rows,
            List<MaterialSnapshot.Source> sources, List<MaterialSnapshot.Problem> problems, long operations,
            long matched, long obstructions, long unresolved, boolean unavailable,
            List<EntityCosts.Manual> manualMobs) implements Message {

        /** Constructor without manual mobs. */
        public Page(java.util.UUID request, String status, int page, int pages, List<MaterialSnapshot.Row> rows,
                List<MaterialSnapshot.Source> sources, List<MaterialSnapshot.Problem> problems, long operations,
                long matched, long obstructions, long unresolved, boolean unavailable) {
            // Delegates with an empty manualMobs list, so writePage still emits a zero count for
            // it.
            this(request, status, page, pages, rows, sources, problems, operations, matched, obstructions,
                    unresolved, unavailable, List.of());
        }

        /**
         * Copies all four lists into unmodifiable lists; List.copyOf throws on a null list or a
         * null element, so each must be non-null.
         */
        public Page {
            rows = List.copyOf(rows);

            sources = List.copyOf(sources);
            problems = List.copyOf(problems);
            manualMobs = List.copyOf(manualMobs);
        }

        static final Message.Type<Page> TYPE = MaterialNetwork.type("materials_page");

        public static final StreamCodec<NetworkBuffer, Page> CODEC = MaterialNetwork.codec(
                MaterialNetwork::readPage, MaterialNetwork::writePage);

        @Override
        public Type<Page> type() {
            return TYPE;
        }
    }

    /**
     * Client-local event that wraps one decoded Page and is posted from the Page handler in
     * register.
     */
    public static final class PageEvent extends Event {

        public final Page page;

        public PageEvent(Page page) {
            this.page = page;
        }
    }

    /**
     * Writes anchor, turns as a single byte, the two mirror flags and the options; readDraft reads
     * turns back unsigned, so only 0 to 3 survive the Draft constructor.
     */
    public static void writeDraft(NetworkBuffer buffer, Draft draft) {
        buffer.method_10807(draft.anchor);
        buffer.writeByte(draft.turns);

        buffer.writeBoolean(draft.mirrorX);
        buffer.writeBoolean(draft.mirrorZ);

        writeOptions(buffer, draft.options);
    }

    public static Draft readDraft(NetworkBuffer buffer) {
        return new Draft(buffer.method_10811(), buffer.readUnsignedByte(), buffer.readBoolean(),
                buffer.readBoolean(), readOptions(buffer));
    }

    /**
     * Writes each collection as a size followed by its entries, in the order mode, protected
     * slots, excluded positions, sides, substitutions, data choices, then rate and the two flags;
     * readOptions depends on exactly this order.
     */
    public static void writeOptions(NetworkBuffer buffer, MaterialOptions options) {
        buffer.method_10817(options.mode());
        buffer.method_10804(options.protectedSlots().size());

        for (var slot : options.protectedSlots()) {
            // Each slot goes out as one byte and is read back unsigned, so only slots 0 to 255
            // come back as written; readOptions also caps the list at 36.
            buffer.writeByte(slot);
        }

        buffer.method_10804(options.excluded().size());
        for (var position : options.excluded()) {
            buffer.method_10807(position);
        }

        buffer.method_10804(options.sides().size());
        // Entries follow the map's own iteration order; the reader rebuilds a HashMap, so entry
        // order on the wire does not matter.
        options.sides().forEach((position, side) -> {
            buffer.method_10807(position);
            buffer.method_10817(side);
        });

        buffer.method_10804(options.substitutions().size());
        options.substitutions().forEach((from, to) -> {
            // Block names travel as registry int ids; blockId throws for a name not in
            // field_41175, which aborts the whole encode.
            buffer.method_10804(blockId(from));
            buffer.method_10804(blockId(to));
        });

        buffer.method_10804(options.dataChoices().size());
        options.dataChoices().forEach((item, choice) -> {
            buffer.method_10812(item);
            buffer.method_10817(choice);
        });

        buffer.method_10804(options.rate());
        buffer.writeBoolean(options.sounds());
        buffer.writeBoolean(options.particles());
    }

    public static MaterialOptions readOptions(NetworkBuffer buffer) {
        var mode = buffer.method_10818(MaterialOptions.SourceMode.class);
        // Sets and maps collapse duplicates: a repeated exclusion is stored once, and for a
        // repeated key in sides, substitutions or decisions the last entry read wins.
        final var protectedSlots = new HashSet<Integer>();

        for (var count = count(buffer, 36); count > 0; --count) {
            protectedSlots.add((int) buffer.readUnsignedByte());
        }

        final var exclusions = new HashSet<class_2338>();
        for (var count = count(buffer, 256); count > 0; --count) {
            exclusions.add(buffer.method_10811());
        }

        final var sides = new HashMap<class_2338, class_2350>();
        for (var count = count(buffer, 256); count > 0; --count) {
            sides.put(buffer.method_10811(), buffer.method_10818(class_2350.class));
        }

        final var substitutions = new HashMap<class_2960, class_2960>();
        for (var count = count(buffer, 1_024); count > 0; --count) {
            // The first blockName call reads the from id and the second reads the to id, matching
            // the write order because arguments evaluate left to right; an id outside the registry
            // range throws.
            substitutions.put(blockName(buffer.method_10816()), blockName(buffer.method_10816()));
        }

        final var decisions = new HashMap<class_2960, MaterialOptions.DataChoice>();

        for (var count = count(buffer, 1_024); count > 0; --count) {
            decisions.put(buffer.method_10810(),
                    buffer.method_10818(MaterialOptions.DataChoice.class));
        }

        // Rate and both flags are read last, after all five collections.
        return new MaterialOptions(mode, protectedSlots, exclusions, sides, substitutions, decisions,
                buffer.method_10816(), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Checks membership with method_10250 before converting, so an unknown name throws here with
     * its own message instead of being converted.
     */
    private static int blockId(class_2960 name) {
        if (!class_7923.field_41175.method_10250(name)) {
            throw new IllegalArgumentException("Unknown block");
        }

        return class_7923.field_41175
                .method_10206(
                        class_7923.field_41175.method_10223(name));
    }

    /**
     * Accepts only ids from 0 up to method_10204 minus one; with a registry size of 1000, id 999
     * maps back to a name and 1000 throws.
     */
    private static class_2960 blockName(int id) {
        if (id < 0 || id >= class_7923.field_41175.method_10204()) {
            throw new IllegalArgumentException("Unknown block ID");
        }

        return class_7923.field_41175
                .method_10221(
                        class_7923.field_41175.method_10200(id));
    }

    /**
     * Length guard for every decoded list: reads the count and rejects negatives or values above
     * max, so count(buffer, 64) throws on 65 before any element is read.
     */
    private static int count(NetworkBuffer buffer, int max) {
        var count = buffer.method_10816();

        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Invalid list length");
        }

        return count;
    }

    /**
     * Writes in the order readPage expects: request, status capped at 128, page index, page count,
     * rows, sources, problems, the four long counters, unavailable, then manual mobs.
     */
    private static void writePage(NetworkBuffer buffer, Page page) {
        buffer.method_10797(page.request);
        buffer.method_10788(page.status, 128);
        buffer.method_10804(page.page);
        buffer.method_10804(page.pages);
        buffer.method_10804(page.rows.size());

        for (var row : page.rows) {
            buffer.method_10812(row.item());
            // Each row sends its item, its key's components, then needed, available, fulfilled and
            // missing; readPage reads the four longs back in that order.
            buffer.method_10794(row.key().components());

            buffer.method_10791(row.needed());
            buffer.method_10791(row.available());
            buffer.method_10791(row.fulfilled());
            buffer.method_10791(row.missing());
        }

        buffer.method_10804(page.sources.size());
        for (var source : page.sources) {
            buffer.method_10807(source.pos());
            buffer.method_10812(source.block());

            buffer.writeBoolean(source.included());
            buffer.method_10788(source.reason(), 128);
        }

        buffer.method_10804(page.problems.size());
        for (var problem : page.problems) {
            buffer.method_10807(problem.pos());
            buffer.method_10788(problem.reason(), 128);
        }

        buffer.method_10791(page.operations);
        buffer.method_10791(page.matched);

        buffer.method_10791(page.obstructions);
        buffer.method_10791(page.unresolved);

        buffer.writeBoolean(page.unavailable);
        writeManual(buffer, page.manualMobs);
    }

    private static Page readPage(NetworkBuffer buffer) {
        var request = buffer.method_10790();
        var status = buffer.method_10800(128);
        var zero = buffer.method_10816();
        var pages = buffer.method_10816();

        // page is zero-based: with pages 3, indices 0, 1 and 2 pass and 3 fails; pages must also
        // be at least 1 and at most 100000.
        if (zero < 0 || pages < 1 || zero >= pages || pages > 100_000) {
            throw new IllegalArgumentException("Invalid page");
        }

        final var rows = new ArrayList<MaterialSnapshot.Row>();
        for (var count = count(buffer, ROWS_PER_PAGE); count > 0; --count) {
            var id = buffer.method_10810();
            // Item ids must already be in field_41178, so a row naming an unregistered item aborts
            // the whole page.
            if (!class_7923.field_41178.method_10250(id)) {
                throw new IllegalArgumentException("Unknown material item");
            }

            // Components are read under an 8192 NbtBudget, and a null result is rejected so
            // ItemKey never receives null components.
            var components = buffer.method_30616(NbtBudget.create(8_192L));
            if (components == null) {
                throw new IllegalArgumentException("Invalid material components");
            }

            rows.add(new MaterialSnapshot.Row(new ItemKey(
                    class_7923.field_41178.method_10223(id), components),
                    buffer.method_10792(), buffer.method_10792(), buffer.method_10792(),
                    buffer.method_10792()));
        }

        final var sources = new ArrayList<MaterialSnapshot.Source>();
        // Sources are capped at 128 and problems at 64 on read; each source carries a position, a
        // block id, an included flag and a reason of at most 128.
        for (var count = count(buffer, 128); count > 0; --count) {
            sources.add(new MaterialSnapshot.Source(buffer.method_10811(),
                    buffer.method_10810(),
                    buffer.readBoolean(), buffer.method_10800(128)));
        }

        final var problems = new ArrayList<MaterialSnapshot.Problem>();
        for (var count = count(buffer, 64); count > 0; --count) {
            problems.add(new MaterialSnapshot.Problem(buffer.method_10811(), buffer.method_10800(128)));
        }

        // The counters are read as operations, matched, obstructions and unresolved in
        // left-to-right order, then unavailable, and the manual list last.
        return new Page(request, status, zero, pages, rows, sources, problems, buffer.method_10792(),
                buffer.method_10792(), buffer.method_10792(), buffer.method_10792(), buffer.readBoolean(),
                readManual(buffer));
    }

    /** Write the manual mobs. Identifiers are capped at 256. */
    public static void writeManual(NetworkBuffer buffer, List<EntityCosts.Manual> list) {
        // Refuses more than 64 entries before writing anything, matching the cap in readManual, so
        // a rejected list leaves no partial count in the buffer.
        if (list.size() > 64) {
            throw new IllegalArgumentException("Manual page limit");
        }
        buffer.method_10804(list.size());
        for (var m : list) {
            // The type id goes out as its string with a 256 limit, and the position as three
            // separate ints rather than through method_10807.
            buffer.method_10788(m.type().toString(), 256);
            buffer.writeInt(m.pos().method_10263());
            buffer.writeInt(m.pos().method_10264());
            buffer.writeInt(m.pos().method_10260());
            buffer.method_10804(m.count());
            buffer.writeBoolean(m.block());
        }
    }

    /** Read the manual mobs. Counts are capped at 64. */
    public static List<EntityCosts.Manual> readManual(NetworkBuffer buffer) {
        var out = new ArrayList<EntityCosts.Manual>();
        for (var n = count(buffer, 64); n > 0; --n) {
            out.add(new EntityCosts.Manual(
                    new class_2960(buffer.method_10800(256)),
                    new class_2338(buffer.readInt(), buffer.readInt(), buffer.readInt()),
                    buffer.method_10816(), buffer.readBoolean()));
        }
        // Returns an unmodifiable copy, so callers cannot add to the decoded list.
        return List.copyOf(out);
    }
}
