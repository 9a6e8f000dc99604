/*
 * Defines the wire format and handlers for the materials feature: four client-to-server payloads
 * (Begin, Part, Refresh, Verify) and two server-to-client replies (Page, Verified), each a record
 * whose CODEC is built by codec. register installs all six on one registrar. Server-bound handlers
 * pass the payload to the MaterialService of the sending player's server. Client-bound ones wrap
 * it in a PageEvent or VerifiedEvent and post it to Events. Shared helpers serialize a Draft with
 * its MaterialOptions, and every reader bounds list lengths through count, so each writer must
 * emit fields in exactly the order its reader consumes them.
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
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class MaterialNetwork {
    /**
     * Upper bound on rows in one Page; readPage rejects a page whose row count exceeds it, so any
     * sender must split rows into pages of at most 32.
     */
    public static final int ROWS_PER_PAGE = 32;
    private MaterialNetwork() {
    }

    /**
     * Placement settings shared by Verify, Begin and Refresh, serialized by writeDraft and
     * readDraft.
     */
    public record Draft(class_2338 anchor, int turns, boolean mirrorX, boolean mirrorZ,
            MaterialOptions options) {
        /**
         * Validation runs for every construction, including decoding, so a received draft with
         * turns outside 0..3 fails here with "rotation" rather than reaching the service; the
         * anchor is also replaced by the result of method_10062 before it is stored.
         */
        public Draft {
            anchor = anchor.method_10062();
            if (turns < 0 || turns > 3) {
                throw new IllegalArgumentException("rotation");
            }
        }

        /**
         * Copies the anchor's three coordinates into a GridPos and passes turns and both mirror
         * flags through unchanged, so the transform always matches the draft.
         */
        public PlacementTransform transform() {
            return new PlacementTransform(
                    new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()),
                    turns, mirrorX, mirrorZ);
        }
    }

    /**
     * Every payload id is created under the "norlavio" namespace, so each name passed here must be
     * unique within this registrar.
     */
    private static <T extends class_8710> class_8710.class_9154<T> type(String name) {
        return new class_8710.class_9154<>(class_2960.method_60655("norlavio", name));
    }

    /**
     * Adapts a read function and a write function into a stream codec: decode delegates to read
     * and encode to write, with no other checks added.
     */
    private static <T> class_9139<class_9129, T> codec(
            Function<class_9129, T> read,
            BiConsumer<class_9129, T> write) {
        return new class_9139<>() {
            @Override
            public T decode(class_9129 buf) {
                return read.apply(buf);
            }

            @Override
            public void encode(class_9129 buf, T value) {
                write.accept(buf, value);
            }
        };
    }

    /**
     * Registers under the version string "8"; the server-bound handlers below ignore any sender
     * that is not a class_3222 and otherwise hand the payload to the MaterialService found through
     * that player's method_51469().method_8503() chain.
     */
    public static void register(NetworkRegistry event) {
        var registrar = event.registrar("8");
        registrar.playToServer(Begin.TYPE, Begin.CODEC, (payload, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.method_51469().method_8503())
                        .begin(serverPlayer, payload);
            }
        });
        registrar.playToServer(Part.TYPE, Part.CODEC, (payload, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.method_51469().method_8503())
                        .part(serverPlayer, payload);
            }
        });
        registrar.playToServer(Refresh.TYPE, Refresh.CODEC, (payload, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.method_51469().method_8503())
                        .refresh(serverPlayer, payload);
            }
        });
        // Client-bound: the handler does nothing except post the page as a PageEvent, so display
        // code must listen for that event.
        registrar.playToClient(Page.TYPE, Page.CODEC,
                (payload, context) -> Events.post(new PageEvent(payload)));
        registrar.playToServer(Verify.TYPE, Verify.CODEC, (payload, context) -> {
            class_1657 player = context.player();
            if (player instanceof class_3222 serverPlayer) {
                MaterialService.get(serverPlayer.method_51469().method_8503())
                        .verify(serverPlayer, payload);
            }
        });
        // Like Page, a Verified reply only reaches client code through the VerifiedEvent posted
        // here.
        registrar.playToClient(Verified.TYPE, Verified.CODEC,
                (payload, context) -> Events.post(new VerifiedEvent(payload)));
        // The sibling networks are registered on the same registry after the material payloads.
        RulesNetwork.register(event);
        CaptureNetwork.register(event);
        AccessNetwork.register(event);
        BlueprintLockNetwork.register(event);
    }

    /**
     * Java evaluates constructor arguments left to right, so the decoder reads source, request,
     * draft, cursor, filter and layer in the same order the encoder writes them; the filter is
     * limited to 32 characters on both sides.
     */
    public record Verify(UUID source, UUID request, Draft draft, int cursor, String filter,
            int layer) implements class_8710 {
        static final class_8710.class_9154<Verify> TYPE = type("verify");
        public static final class_9139<class_9129, Verify> CODEC = codec(
                buf -> new Verify(buf.method_10790(), buf.method_10790(), readDraft(buf),
                        buf.method_10816(), buf.method_10800(32), buf.readInt()),
                (buf, value) -> {
                    buf.method_10797(value.source);
                    buf.method_10797(value.request);
                    writeDraft(buf, value.draft);
                    buf.method_10804(value.cursor);
                    buf.method_10788(value.filter, 32);
                    buf.method_53002(value.layer);
                });

        @Override
        public class_8710.class_9154<Verify> method_56479() {
            return TYPE;
        }
    }

    /**
     * One verification finding; on the wire kind is limited to 32 characters and expected and
     * actual to 512 each.
     */
    public record Issue(class_2338 pos, String kind, String expected, String actual) {
    }

    public record Verified(UUID request, String status, int next, boolean complete,
            List<Issue> issues) implements class_8710 {
        /**
         * Copies issues into an immutable list and enforces at most 64 issues and a non-negative
         * next cursor, so both locally built and decoded pages obey the same limits.
         */
        public Verified {
            issues = List.copyOf(issues);
            if (issues.size() > 64 || next < 0) {
                throw new IllegalArgumentException("Verification page");
            }
        }

        static final class_8710.class_9154<Verified> TYPE = type("verified");
        public static final class_9139<class_9129, Verified> CODEC = codec(buf -> {
            UUID id = buf.method_10790();
            String status = buf.method_10800(32);
            int next = buf.method_10816();
            boolean complete = buf.readBoolean();
            List<Issue> issues = new ArrayList<>();
            // count rejects more than 64 issues before any is read, matching the constructor's own
            // cap.
            for (int remaining = count(buf, 64); remaining > 0; --remaining) {
                issues.add(new Issue(buf.method_10811(), buf.method_10800(32),
                        buf.method_10800(512), buf.method_10800(512)));
            }
            return new Verified(id, status, next, complete, issues);
        }, (buf, value) -> {
            buf.method_10797(value.request);
            buf.method_10788(value.status, 32);
            buf.method_10804(value.next);
            buf.method_52964(value.complete);
            // The issue count goes before the issues so the decoder knows how many four-field
            // entries follow.
            buf.method_10804(value.issues.size());
            for (Issue i : value.issues) {
                buf.method_10807(i.pos);
                buf.method_10788(i.kind, 32);
                buf.method_10788(i.expected, 512);
                buf.method_10788(i.actual, 512);
            }
        });

        @Override
        public class_8710.class_9154<Verified> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries a decoded Verified reply from the network handler to client listeners via
     * Events.post.
     */
    public static final class VerifiedEvent extends Event {
        public final Verified page;

        public VerifiedEvent(Verified page) {
            this.page = page;
        }
    }

    /**
     * Carries a length plus the draft; together with Part, which supplies offset-tagged byte
     * chunks under the same source id, it lets the service receive a byte payload in pieces.
     */
    public record Begin(UUID source, UUID request, int length, Draft draft)
            implements class_8710 {
        static final class_8710.class_9154<Begin> TYPE = type("materials_begin");
        public static final class_9139<class_9129, Begin> CODEC = codec(
                buf -> new Begin(buf.method_10790(), buf.method_10790(), buf.method_10816(),
                        readDraft(buf)),
                (buf, value) -> {
                    buf.method_10797(value.source);
                    buf.method_10797(value.request);
                    buf.method_10804(value.length);
                    writeDraft(buf, value.draft);
                });

        @Override
        public class_8710.class_9154<Begin> method_56479() {
            return TYPE;
        }
    }

    public record Part(UUID source, int offset, byte[] bytes) implements class_8710 {
        static final class_8710.class_9154<Part> TYPE = type("materials_part");
        /**
         * The decoder caps each chunk at 24 * 1024 = 24576 bytes, so a sender must split larger
         * data across several Part payloads.
         */
        public static final class_9139<class_9129, Part> CODEC = codec(
                buf -> new Part(buf.method_10790(), buf.method_10816(),
                        buf.method_10803(24 * 1024)),
                (buf, value) -> {
                    buf.method_10797(value.source);
                    buf.method_10804(value.offset);
                    buf.method_10813(value.bytes);
                });

        /**
         * Copies the array on construction and again in the accessor, so neither the caller's
         * array nor a returned one can change the bytes held by the record.
         */
        public Part {
            bytes = bytes.clone();
        }

        public byte[] bytes() {
            return bytes.clone();
        }

        @Override
        public class_8710.class_9154<Part> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only ids and a draft; the service handles it with refresh.
     */
    public record Refresh(UUID source, UUID request, Draft draft) implements class_8710 {
        static final class_8710.class_9154<Refresh> TYPE = type("materials_refresh");
        public static final class_9139<class_9129, Refresh> CODEC = codec(
                buf -> new Refresh(buf.method_10790(), buf.method_10790(), readDraft(buf)),
                (buf, value) -> {
                    buf.method_10797(value.source);
                    buf.method_10797(value.request);
                    writeDraft(buf, value.draft);
                });

        @Override
        public class_8710.class_9154<Refresh> method_56479() {
            return TYPE;
        }
    }

    /**
     * One page of a material report: the item rows, source blocks, problems, four running totals,
     * an unavailable flag and manually counted mobs.
     */
    public record Page(UUID request, String status, int page, int pages,
            List<MaterialSnapshot.Row> rows, List<MaterialSnapshot.Source> sources,
            List<MaterialSnapshot.Problem> problems, long operations, long matched,
            long obstructions, long unresolved, boolean unavailable,
            List<EntityCosts.Manual> manualMobs) implements class_8710 {
        /**
         * Convenience form for callers with no manual mobs; it passes an empty list for
         * manualMobs.
         */
        public Page(UUID request, String status, int page, int pages, List<MaterialSnapshot.Row> rows,
                List<MaterialSnapshot.Source> sources, List<MaterialSnapshot.Problem> problems,
                long operations, long matched, long obstructions, long unresolved,
                boolean unavailable) {
            this(request, status, page, pages, rows, sources, problems, operations, matched,
                    obstructions, unresolved, unavailable, List.of());
        }

        /**
         * Each list is copied into an immutable list, so callers keep no handle that can alter a
         * page after it is built.
         */
        public Page {
            rows = List.copyOf(rows);
            sources = List.copyOf(sources);
            problems = List.copyOf(problems);
            manualMobs = List.copyOf(manualMobs);
        }

        static final class_8710.class_9154<Page> TYPE = type("materials_page");
        public static final class_9139<class_9129, Page> CODEC = codec(MaterialNetwork::readPage,
                MaterialNetwork::writePage);

        @Override
        public class_8710.class_9154<Page> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries a decoded Page from the network handler to client listeners via Events.post.
     */
    public static final class PageEvent extends Event {
        public final Page page;

        public PageEvent(Page page) {
            this.page = page;
        }
    }

    /**
     * Field order here (anchor, turns, mirrorX, mirrorZ, options) must stay identical to
     * readDraft.
     */
    public static void writeDraft(class_9129 buf, Draft draft) {
        buf.method_10807(draft.anchor);
        buf.method_52997(draft.turns);
        buf.method_52964(draft.mirrorX);
        buf.method_52964(draft.mirrorZ);
        writeOptions(buf, draft.options);
    }

    /**
     * turns comes back through readUnsignedByte, so a draft only round-trips with turns in 0..3,
     * which the Draft constructor enforces anyway.
     */
    public static Draft readDraft(class_9129 buf) {
        return new Draft(buf.method_10811(), buf.readUnsignedByte(), buf.readBoolean(),
                buf.readBoolean(), readOptions(buf));
    }

    /**
     * Writes each collection as a count followed by its entries; readOptions caps these counts at
     * 36 protected slots, 256 excluded positions, 256 sides and 1024 each of substitutions and
     * data choices, so options beyond those sizes cannot be decoded.
     */
    public static void writeOptions(class_9129 buf, MaterialOptions options) {
        buf.method_10817(options.mode());
        buf.method_10804(options.protectedSlots().size());
        // Slots are read back with readUnsignedByte, so only slot numbers 0..255 round-trip.
        for (int slot : options.protectedSlots()) {
            buf.method_52997(slot);
        }
        buf.method_10804(options.excluded().size());
        for (class_2338 pos : options.excluded()) {
            buf.method_10807(pos);
        }
        buf.method_10804(options.sides().size());
        options.sides().forEach((pos, dir) -> {
            buf.method_10807(pos);
            buf.method_10817(dir);
        });
        // Substitutions travel as numeric block ids rather than names, so both ends must assign
        // the same ids; blockId throws for a name it cannot find.
        buf.method_10804(options.substitutions().size());
        options.substitutions().forEach((from, to) -> {
            buf.method_10804(blockId(from));
            buf.method_10804(blockId(to));
        });
        buf.method_10804(options.dataChoices().size());
        options.dataChoices().forEach((id, choice) -> {
            buf.method_10812(id);
            buf.method_10817(choice);
        });
        // rate, sounds and particles trail the collections and are read last, in this order.
        buf.method_10804(options.rate());
        buf.method_52964(options.sounds());
        buf.method_52964(options.particles());
    }

    /**
     * Decoding into sets and maps means duplicate slots or positions collapse to one entry and,
     * for repeated map keys, the last value read wins.
     */
    public static MaterialOptions readOptions(class_9129 buf) {
        MaterialOptions.SourceMode mode = buf.method_10818(MaterialOptions.SourceMode.class);
        Set<Integer> protectedSlots = new HashSet<>();
        for (int length = count(buf, 36); length > 0; --length) {
            protectedSlots.add((int) buf.readUnsignedByte());
        }
        Set<class_2338> excluded = new HashSet<>();
        for (int length = count(buf, 256); length > 0; --length) {
            excluded.add(buf.method_10811());
        }
        Map<class_2338, class_2350> sides = new HashMap<>();
        for (int length = count(buf, 256); length > 0; --length) {
            sides.put(buf.method_10811(), buf.method_10818(class_2350.class));
        }
        Map<class_2960, class_2960> substitutions = new HashMap<>();
        // Key and value are read left to right, so the first id is the source block and the second
        // its replacement, matching the write order.
        for (int length = count(buf, 1024); length > 0; --length) {
            substitutions.put(blockName(buf.method_10816()), blockName(buf.method_10816()));
        }
        Map<class_2960, MaterialOptions.DataChoice> decisions = new HashMap<>();
        for (int length = count(buf, 1024); length > 0; --length) {
            decisions.put(buf.method_10810(),
                    buf.method_10818(MaterialOptions.DataChoice.class));
        }
        // The trailing rate and two flags are read inline as constructor arguments, in write
        // order.
        return new MaterialOptions(mode, protectedSlots, excluded, sides, substitutions, decisions,
                buf.method_10816(), buf.readBoolean(), buf.readBoolean());
    }

    /**
     * Turns a block name into its numeric registry id; a name missing from the registry throws
     * "Unknown block" instead of sending an id that cannot be resolved.
     */
    private static int blockId(class_2960 name) {
        if (!class_7923.field_41175.method_10250(name)) {
            throw new IllegalArgumentException("Unknown block");
        }
        return class_7923.field_41175.method_10206(
                (class_2248) class_7923.field_41175.method_63535(name));
    }

    /**
     * Inverse of blockId: ids below zero or at or above the registry's method_10204 count throw
     * "Unknown block ID".
     */
    private static class_2960 blockName(int id) {
        if (id < 0 || id >= class_7923.field_41175.method_10204()) {
            throw new IllegalArgumentException("Unknown block ID");
        }
        return class_7923.field_41175.method_10221(class_7923.field_41175.method_10200(id));
    }

    /**
     * Reads a length prefix and rejects negative values or values above max before any element is
     * read, so an oversized list fails immediately instead of building a large collection.
     */
    private static int count(class_9129 buf, int max) {
        int size = buf.method_10816();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Invalid list length");
        }
        return size;
    }

    /**
     * Writes row, source and problem counts without capping them, while readPage accepts at most
     * 32 rows, 128 sources and 64 problems, so a sender must keep pages within those sizes.
     */
    private static void writePage(class_9129 buf, Page page) {
        buf.method_10797(page.request);
        buf.method_10788(page.status, 128);
        buf.method_10804(page.page);
        buf.method_10804(page.pages);
        // Each row is the item id, its component tag and four long counts: needed, available,
        // fulfilled, missing.
        buf.method_10804(page.rows.size());
        for (MaterialSnapshot.Row row : page.rows) {
            buf.method_10812(row.item());
            buf.method_10794(row.key().components());
            buf.method_10791(row.needed());
            buf.method_10791(row.available());
            buf.method_10791(row.fulfilled());
            buf.method_10791(row.missing());
        }
        buf.method_10804(page.sources.size());
        for (MaterialSnapshot.Source source : page.sources) {
            buf.method_10807(source.pos());
            buf.method_10812(source.block());
            buf.method_52964(source.included());
            buf.method_10788(source.reason(), 128);
        }
        buf.method_10804(page.problems.size());
        for (MaterialSnapshot.Problem problem : page.problems) {
            buf.method_10807(problem.pos());
            buf.method_10788(problem.reason(), 128);
        }
        // The four totals are written after the lists and read back in the same order by readPage.
        buf.method_10791(page.operations);
        buf.method_10791(page.matched);
        buf.method_10791(page.obstructions);
        buf.method_10791(page.unresolved);
        buf.method_52964(page.unavailable);
        writeManual(buf, page.manualMobs);
    }

    /**
     * Mirrors writePage step by step, checking page bounds, list lengths, item ids and the
     * component tag type before building the Page.
     */
    private static Page readPage(class_9129 buf) {
        UUID request = buf.method_10790();
        String status = buf.method_10800(128);
        int page = buf.method_10816();
        int pages = buf.method_10816();
        // The page index must lie in [0, pages) and pages in 1..100000; for example pages = 3
        // accepts page 0, 1 or 2 and rejects page 3.
        if (page < 0 || pages < 1 || page >= pages || pages > 100_000) {
            throw new IllegalArgumentException("Invalid page");
        }
        List<MaterialSnapshot.Row> rows = new ArrayList<>();
        for (int rowCount = count(buf, ROWS_PER_PAGE); rowCount > 0; --rowCount) {
            class_2960 id = buf.method_10810();
            if (!class_7923.field_41178.method_10250(id)) {
                throw new IllegalArgumentException("Unknown material item");
            }
            // Reads the component tag with a size limit of 12288 from method_53899, so an
            // oversized tag fails during decoding.
            class_2520 tag = buf.method_30616(
                    class_2505.method_53899(12288L));
            // Only a class_2487 tag is accepted as components; any other tag kind throws.
            if (!(tag instanceof class_2487 components)) {
                throw new IllegalArgumentException("Invalid material components");
            }
            // The four longs are read in the order they were written, giving needed, available,
            // fulfilled and missing for the row.
            rows.add(new MaterialSnapshot.Row(
                    new ItemKey(
                            (class_1792) class_7923.field_41178.method_63535(id),
                            components),
                    buf.method_10792(), buf.method_10792(), buf.method_10792(), buf.method_10792()));
        }
        List<MaterialSnapshot.Source> sources = new ArrayList<>();
        // Sources are capped at 128, each read as position, block id, included flag and a reason
        // of up to 128 characters.
        for (int length = count(buf, 128); length > 0; --length) {
            sources.add(new MaterialSnapshot.Source(buf.method_10811(),
                    buf.method_10810(), buf.readBoolean(), buf.method_10800(128)));
        }
        List<MaterialSnapshot.Problem> problems = new ArrayList<>();
        for (int length = count(buf, 64); length > 0; --length) {
            problems.add(new MaterialSnapshot.Problem(buf.method_10811(),
                    buf.method_10800(128)));
        }
        // The totals, the unavailable flag and the manual list follow the problem list, as written
        // by writePage.
        return new Page(request, status, page, pages, rows, sources, problems,
                buf.method_10792(), buf.method_10792(), buf.method_10792(),
                buf.method_10792(), buf.readBoolean(), readManual(buf));
    }

    /**
     * Each entry is written as a type string of up to 256 characters, three int coordinates, a
     * count and a block flag.
     */
    public static void writeManual(class_9129 buf, List<EntityCosts.Manual> list) {
        // The 64-entry cap is checked before anything is written, so an oversized list leaves the
        // buffer untouched and matches readManual's limit.
        if (list.size() > 64) {
            throw new IllegalArgumentException("Manual page limit");
        }
        buf.method_10804(list.size());
        for (EntityCosts.Manual manual : list) {
            buf.method_10788(manual.type().toString(), 256);
            buf.method_53002(manual.pos().method_10263());
            buf.method_53002(manual.pos().method_10264());
            buf.method_53002(manual.pos().method_10260());
            buf.method_10804(manual.count());
            buf.method_52964(manual.block());
        }
    }

    /**
     * Reads back what writeManual wrote, rebuilding the position from the three ints in x, y, z
     * order.
     */
    public static List<EntityCosts.Manual> readManual(class_9129 buf) {
        List<EntityCosts.Manual> list = new ArrayList<>();
        for (int length = count(buf, 64); length > 0; --length) {
            list.add(new EntityCosts.Manual(
                    class_2960.method_60654(buf.method_10800(256)),
                    new class_2338(buf.readInt(), buf.readInt(), buf.readInt()),
                    buf.method_10816(), buf.readBoolean()));
        }
        // An immutable copy is returned, so callers cannot add to or remove from the decoded list.
        return List.copyOf(list);
    }
}
