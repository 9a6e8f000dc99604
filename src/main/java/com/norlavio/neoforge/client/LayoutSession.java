package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.core.layout.Orientation;
import com.norlavio.core.layout.Placement;
import com.norlavio.neoforge.schematic.GeneratedFiles;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;
import com.norlavio.neoforge.schematic.LayoutComposer;
import com.norlavio.neoforge.schematic.LayoutOwners;
import com.norlavio.neoforge.schematic.LayoutPlan;
import com.norlavio.neoforge.schematic.SchematicData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * The layout being edited together with its per-piece loaded data, the notes on pieces that could
 * not be loaded, the last composed snapshot, and the pieces whose import choices do not parse.
 */
public final class LayoutSession {
    /**
     * Loaded data and thumbnail of one piece.
     *
     * @param data      the loaded schematic, or null once released
     * @param thumbnail top-down colours, kept when the data is released
     */
    public record PieceState(SchematicData data, LayoutThumbnail thumbnail) {
        /** The thumbnail with the data released. */
        PieceState released() {
            return new PieceState(null, thumbnail);
        }
    }

    /** Why a piece carries a note. */
    public enum NoteKind {
        /** File not there. */
        MISSING,
        /** There but cannot be read; `key` is the reader's own message. */
        UNREADABLE,
        /** Read again and the contents no longer match; measurements updated from the file. */
        CHANGED
    }

    /** Why a piece carries a note, as a localization key with its arguments. */
    public record Note(NoteKind kind, String key, Object... args) {}

    /** Which placement each composed cell came from, with the placements it was composed for. */
    public record Owners(LayoutOwners cells, int[] placement, List<Placement> placements) {}

    private LayoutDocument document;
    /** Where it's saved; null while never saved. */
    private Path file;
    /** Piece id -> its loaded state. */
    private final Map<String, PieceState> states = new HashMap<>();
    /** Piece id -> the note on it. */
    private final Map<String, Note> notes = new LinkedHashMap<>();
    /** Bumps on every edit; compared with {@code composedRevision} and {@code savedRevision}. */
    private long revision;
    /**
     * Starts below any revision, so dirty() is true until the first compose is recorded.
     */
    private long composedRevision = -1L;
    /** {@code revision} at the last save/load; {@link #unsaved()} compares against it. */
    private long savedRevision;
    /** Pieces whose stored import choices do not parse. */
    private final Set<String> badChoices = new HashSet<>();
    /** What the last compose found. */
    private List<LayoutComposer.Notice> notices = List.of();
    /** The file the last snapshot was composed to. */
    private Path latest;
    /** Which placement each cell of the last snapshot came from; null when unknown. */
    private Owners owners;

    public LayoutSession(LayoutDocument document, Path file) {
        this.document = Objects.requireNonNull(document);
        this.file = file;
    }

    /** An empty, never-saved session with the given name. */
    public static LayoutSession create(String name) {
        return new LayoutSession(LayoutDocument.empty(name), null);
    }

    public LayoutDocument document() {
        return document;
    }

    public Path file() {
        return file;
    }

    /** Marks the given revision saved at {@code file} (also right after loading from it). */
    public void saved(Path file, long revision) {
        this.file = file;
        savedRevision = revision;
    }

    /** Whether the current state differs from {@link #saved}'s. */
    public boolean unsaved() {
        return revision != savedRevision;
    }

    public long revision() {
        return revision;
    }

    /** The note per piece. */
    public Map<String, Note> notes() {
        return Collections.unmodifiableMap(notes);
    }

    /** Loaded data and thumbnail of a piece, or null. */
    public PieceState state(String id) {
        return states.get(id);
    }

    /** The notices from the last compose. */
    public List<LayoutComposer.Notice> notices() {
        return notices;
    }

    /** The one mutation every edit goes through, so the revision cannot miss a change. */
    private void edit(LayoutDocument next) {
        document = next;
        revision += 1;
    }

    /** Pieces whose note says they could not be loaded (a changed piece still counts as loaded). */
    public Set<String> missing() {
        var out = new HashSet<String>();
        for (var piece : document.pieces()) {
            var note = notes.get(piece.id());
            // A CHANGED note means the file was read with new measurements, so only MISSING and
            // UNREADABLE notes count here.
            if (note != null && note.kind() != NoteKind.CHANGED) {
                out.add(piece.id());
            }
        }
        return out;
    }

    public Optional<LayoutDocument.Piece> piece(String id) {
        return document.piece(id);
    }

    /** Pieces are identified by where their file sits, so one path never means two pieces. */
    public Optional<LayoutDocument.Piece> pieceAt(String path) {
        return document.pieces().stream().filter(p -> p.path().equals(path)).findFirst();
    }

    /** Adds a piece for the file, or reloads the piece already at the same path. Throws once the
     * layout holds 256 pieces. */
    public String addPiece(
        Path relative,
        String fingerprint,
        int blockW,
        int blockL,
        int blockH,
        ImportChoices choices,
        PieceState state
    ) {
        var path = path(relative);
        var existing = pieceAt(path);
        // A file already in the layout is reloaded in place rather than added twice. It therefore
        // skips the piece limit below.
        if (existing.isPresent()) {
            loaded(existing.get().id(), fingerprint, blockW, blockL, blockH, state);
            return existing.get().id();
        }
        // The limit is checked only after the path lookup, so reloading an existing piece still
        // works at 256 pieces.
        if (document.pieces().size() >= 256) {
            throw new IllegalStateException("layout_pieces");
        }
        // The id is made unique among the ids the document holds right now.
        var id = pieceId(document.pieces().stream().map(LayoutDocument.Piece::id).toList(), relative);
        var next = new ArrayList<>(document.pieces());
        next.add(
            new LayoutDocument.Piece(
                id,
                path,
                fingerprint,
                blockW,
                blockL,
                blockH,
                choicesText(choices)
            )
        );
        edit(document.withPieces(next));
        state(id, state);
        // A new piece starts with no note, even if an earlier piece used the same id.
        notes.remove(id);
        return id;
    }

    /** Piece already in the document: attach its data, and when the file changed take its new
     * measurements and note the change. */
    public void loaded(String id, String fingerprint, int blockW, int blockL, int blockH, PieceState state) {
        // Throws for an id the document does not hold.
        var piece = document.piece(id).orElseThrow();
        state(id, state);
        var note = notes.get(id);
        // Loading clears a MISSING or UNREADABLE note. A CHANGED note stays even when this load
        // matches the fingerprint.
        if (note != null && note.kind() != NoteKind.CHANGED) {
            notes.remove(id);
        }
        // A new fingerprint goes through edit(), so the revision bumps and the layout counts as
        // unsaved and dirty.
        if (!piece.fingerprint().equals(fingerprint)) {
            replace(piece.resized(fingerprint, blockW, blockL, blockH));
            notes.put(id, new Note(NoteKind.CHANGED, "norlavio.layout.note.changed"));
        }
    }

    /** A piece whose file is gone: note it and drop anything still loaded. */
    public void missing(String id, String key, Object... arguments) {
        notes.put(id, new Note(NoteKind.MISSING, key, arguments));
        states.remove(id);
    }

    /** A piece that exists but cannot be read: note it and drop anything still loaded. */
    public void unreadable(String id, ImportException problem) {
        notes.put(id, new Note(NoteKind.UNREADABLE, problem.getMessage(), problem.arguments()));
        states.remove(id);
    }

    /** Replaces a piece with what {@code change} makes of it. */
    public void updatePiece(String id, UnaryOperator<LayoutDocument.Piece> change) {
        replace(change.apply(document.piece(id).orElseThrow()));
    }

    private void replace(LayoutDocument.Piece piece) {
        var next = new ArrayList<LayoutDocument.Piece>();
        for (var p : document.pieces()) {
            next.add(p.id().equals(piece.id()) ? piece : p);
        }
        edit(document.withPieces(next));
    }

    /** Drops a piece and everything known about it; its placements stay in the document. */
    public void removePiece(String id) {
        // Placements naming the piece are left alone. footprint(), height() and transform() then
        // fall back to one block for them.
        edit(
            document.withPieces(document
                .pieces()
                .stream()
                .filter(p -> !p.id().equals(id))
                .toList())
        );
        states.remove(id);
        notes.remove(id);
        badChoices.remove(id);
    }

    /** Renames the layout; false for a null, blank or over-long name. */
    public boolean setName(String name) {
        // Names are at most 64 characters.
        if (name == null || name.isBlank() || name.length() > 64) {
            return false;
        }
        // Setting the same name is not an edit, so it does not mark the layout unsaved.
        if (!name.equals(document.name())) {
            edit(document.withName(name));
        }
        return true;
    }

    /** Footprint of a placed piece under its current turn. A piece the document no longer has falls back to one block square. */
    public int[] footprint(Placement p) {
        var piece = document.piece(p.pieceId()).orElse(null);
        return piece == null ? new int[] {1, 1} : p.footprint(piece.blockW(), piece.blockL());
    }

    /** Height of the placed piece, 1 if the document no longer has it. */
    public int height(Placement p) {
        return document.piece(p.pieceId()).map(LayoutDocument.Piece::blockH).orElse(1);
    }

    public PlacementTransform transform(Placement p) {
        var piece = document.piece(p.pieceId()).orElse(null);
        return piece == null ? p.transform(1, 1) : p.transform(piece.blockW(), piece.blockL());
    }

    /** Whether a placement's corner and far edges all stay within the coordinate limit. */
    public boolean fits(Placement p) {
        var f = footprint(p);
        // Long arithmetic keeps the far edges from overflowing int. For example, x = 999990 with a
        // footprint width of 20 gives 1000010, which is over the limit, so the placement is
        // refused.
        long limit = 1000000L;
        return (
            Math.abs((long) p.x()) <= limit &&
            Math.abs((long) p.z()) <= limit &&
            Math.abs((long) p.y()) <= limit &&
            Math.abs((long) p.x() + f[0]) <= limit &&
            Math.abs((long) p.z() + f[1]) <= limit &&
            Math.abs((long) p.y() + height(p)) <= limit
        );
    }

    public boolean place(Placement p) {
        // Refuses placement 65537 and any placement whose piece the document does not hold.
        if (document.placements().size() >= 65536
            || document.piece(p.pieceId()).isEmpty() ||
            !fits(p)) return false;
        var next = new ArrayList<>(document.placements());
        next.add(p);
        edit(document.withPlacements(next));
        return true;
    }

    public boolean set(int index, Placement p) {
        // An out-of-range index returns false rather than throwing.
        if (index < 0 || index >= document.placements().size() || !fits(p)) return false;
        // An unchanged placement reports success without bumping the revision.
        if (p.equals(document.placements().get(index))) return true;
        var next = new ArrayList<>(document.placements());
        next.set(index, p);
        edit(document.withPlacements(next));
        return true;
    }

    public void remove(int index) {
        // An out-of-range index throws here, unlike set().
        var next = new ArrayList<>(document.placements());
        next.remove(index);
        edit(document.withPlacements(next));
    }

    public boolean move(int index, int dx, int dy, int dz) {
        var p = document.placements().get(index);
        // Summed as longs so a large delta cannot wrap. Only the corner is checked here; set()
        // then checks the far edges through fits().
        long x = (long) p.x() + dx;
        long y = (long) p.y() + dy;
        long z = (long) p.z() + dz;
        long limit = 1000000L;
        if (Math.abs(x) > limit || Math.abs(y) > limit || Math.abs(z) > limit) return false;
        return set(index, p.at((int) x, (int) y, (int) z));
    }

    /**
     * Turns a placed build about the centre of its footprint, so it stays put on screen.
     */
    public boolean turn(int index, int quarters) {
        var p = document.placements().get(index);
        int[] before = footprint(p);
        var turned = p.oriented(p.orientation().turned(quarters));
        int[] after = footprint(turned);
        // The shift is half the change in footprint, truncated toward zero. For example, 5x2
        // turning to 2x5 moves x by (5-2)/2 = 1 and z by (2-5)/2 = -1.
        return set(
            index,
            turned.at(p.x() + ((before[0] - after[0]) / 2), p.y(), p.z() + ((before[1] - after[1]) / 2))
        );
    }

    /**
     * Mirrors a placed build along the layout's x ({@code layoutX}) or z axis. The footprint is
     * unchanged, so no re-anchoring is needed.
     */
    public boolean mirror(int index, boolean layoutX) {
        var p = document.placements().get(index);
        return set(index, p.oriented(mirrored(p.orientation(), layoutX)));
    }

    /**
     * The orientation mirrored along a layout axis: when that axis is the piece's own x under its
     * turn the plain mirror applies, otherwise the mirror plus a half turn.
     */
    public static Orientation mirrored(Orientation o, boolean layoutX) {
        // An even number of quarter turns lines the piece's x up with the layout's x. For example,
        // with one quarter turn and layoutX true, the result is the mirror plus a half turn.
        boolean alongOwnX = layoutX == (o.quarterTurns() % 2 == 0);
        return alongOwnX ? o.mirrored() : o.mirrored().turned(2);
    }

    /** Whether a placement covers a cell: its footprint, narrowed by the thumbnail once the piece is loaded. */
    public boolean covers(Placement p, int x, int z) {
        var f = footprint(p);
        // The upper edges are compared as longs so a corner near the int limit cannot wrap. The
        // far edge is exclusive.
        if (x < p.x() || z < p.z() || x >= (long) p.x() + f[0] || z >= (long) p.z() + f[1]) return false;
        var state = states.get(p.pieceId());
        // Without a thumbnail the whole footprint counts as covered.
        if (state == null) return true;
        // Maps the layout cell back into the piece's own coordinates. Height does not matter here,
        // so y is 0.
        var local = inverse(transform(p), new GridPos(x, 0, z));
        var thumb = state.thumbnail();
        // A cell that maps outside the source build is not covered, even inside the footprint.
        if (local.x() < 0 || local.z() < 0 || local.x() >= thumb.blockW() || local.z() >= thumb.blockL()) {
            return false;
        }
        // Cells are step blocks wide, so with step 2, local x = 5 reads cell 2. A 0 cell shows no
        // block, so gaps in a build do not catch the cursor.
        return thumb.at(local.x() / thumb.step(), local.z() / thumb.step()) != 0;
    }

    /** Topmost placement under the cursor; later placements count as in front. */
    public int at(int x, int z) {
        var list = document.placements();
        // Scans from the end so the latest placement wins where placements overlap.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (covers(list.get(i), x, z)) return i;
        }
        return -1;
    }

    /** The same rule by block instead of cell, so stacked placements are told apart by height. */
    public int at(int x, int y, int z) {
        var list = document.placements();
        for (int i = list.size() - 1; i >= 0; i--) {
            var p = list.get(i);
            // Height is half-open: a placement at y = 10 with height 3 holds y 10, 11 and 12.
            if (y >= p.y() && y < (long) p.y() + height(p) && covers(p, x, z)) return i;
        }
        return -1;
    }

    /** Lowest corner of the placements whose pieces are usable, or null when there are none. */
    public int[] builtMin() {
        var skip = missing();
        int[] min = null;
        for (var p : document.placements()) {
            // Skips placements whose piece is gone or could not be loaded.
            if (document.piece(p.pieceId()).isEmpty() || skip.contains(p.pieceId())) continue;
            if (min == null) {
                min = new int[] { p.x(), p.y(), p.z() };
            } else {
                min[0] = Math.min(min[0], p.x());
                min[1] = Math.min(min[1], p.y());
                min[2] = Math.min(min[2], p.z());
            }
        }
        return min;
    }

    /**
     * Bounding box covering every placement's whole footprint, in blocks: {minX, minZ, maxX, maxZ}.
     * Null when nothing is placed yet.
     */
    public long[] placedBounds() {
        // The min sentinels survive only when there are no placements, which is what the null
        // return checks.
        long minX = Long.MAX_VALUE;
        long minZ = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        long maxZ = Long.MIN_VALUE;
        for (var p : document.placements()) {
            var f = footprint(p);
            minX = Math.min(minX, p.x());
            minZ = Math.min(minZ, p.z());
            // Max edges are exclusive: the corner plus the footprint.
            maxX = Math.max(maxX, (long) p.x() + f[0]);
            maxZ = Math.max(maxZ, (long) p.z() + f[1]);
        }
        return minX == Long.MAX_VALUE ? null : new long[] { minX, minZ, maxX, maxZ };
    }

    /**
     * Undoes a transform: the block of its source that ends up at {@code p}.
     */
    public static GridPos inverse(PlacementTransform t, GridPos p) {
        // The steps run in reverse: the anchor is subtracted first, then turns are undone, and
        // mirrors are undone last.
        int x = p.x() - t.anchor().x();
        int z = p.z() - t.anchor().z();
        for (int n = 0; n < t.quarterTurns(); n++) {
            int oldX = x;
            // Each step maps (x, z) to (z, -x). For example, (1, 0) becomes (0, -1).
            x = z;
            z = -oldX;
        }
        if (t.mirrorX()) x = -x;
        if (t.mirrorZ()) z = -z;
        return new GridPos(x, p.y() - t.anchor().y(), z);
    }

    /**
     * The single layout step that {@code view} shows as direction {@code (dx, dz)}, or null when none does.
     */
    public static int[] layoutStep(PlacementTransform view, int dx, int dz) {
        // Only the four unit steps are tried. The first whose shown direction matches is returned.
        for (int[] v : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
            var w = view.applyDirection(new GridPos(v[0], 0, v[1]));
            if (w.x() == dx && w.z() == dz) return v;
        }
        return null;
    }

    // --- Derived state ---

    /** Loaded data per piece, skipping released ones. */
    public Map<String, SchematicData> loadedData() {
        var out = new HashMap<String, SchematicData>();
        states.forEach((id, s) -> {
            // Released pieces have a thumbnail but no data, so they are left out.
            if (s.data() != null) out.put(id, s.data());
        });
        return out;
    }

    /**
     * Placed, usable pieces whose data is not loaded (placement order kept, no repeats).
     */
    public Set<String> needed() {
        var missing = missing();
        var out = new LinkedHashSet<String>();
        for (var p : document.placements()) {
            var s = states.get(p.pieceId());
            // The linked set keeps the first placement order and drops repeats of a piece placed
            // more than once.
            if (document.piece(p.pieceId()).isPresent() && !missing.contains(p.pieceId()) && (s == null || s.data() == null)) out.add(
                p.pieceId()
            );
        }
        return out;
    }

    /**
     * Drops the loaded data, keeping the thumbnails.
     */
    public void releaseData() {
        // Thumbnails stay so covers() keeps its shape. needed() lists these pieces again
        // afterwards.
        states.replaceAll((id, s) -> s.released());
    }

    private void state(String id, PieceState state) {
        // A null state clears the entry rather than storing null.
        if (state == null) {
            states.remove(id);
        } else {
            states.put(id, state);
        }
    }

    // --- The composed snapshot ---

    /**
     * Records a compose result under the revision it was composed from.
     *
     * @param revision the revision the snapshot was composed from
     * @param latest   the file it was written to, or null if there is none
     * @param notices  what compose found
     */
    public void composed(long revision, Path latest, List<LayoutComposer.Notice> notices) {
        // With no owners recorded, owner() falls back to geometry.
        composed(revision, latest, notices, null);
    }

    public void composed(long revision, Path latest, List<LayoutComposer.Notice> notices, Owners owners) {
        composedRevision = revision;
        this.latest = latest;
        // The list is copied, so later changes to the caller's list do not show here. A null list
        // or null element throws.
        this.notices = List.copyOf(notices);
        this.owners = owners;
    }

    /**
     * Placement index of each plan piece: the plan holds the placements whose pieces were not
     * skipped, in order. Null when the counts disagree.
     */
    public static int[] placementOf(LayoutDocument document, LayoutPlan.Result plan) {
        var kept = new ArrayList<Integer>();
        for (int i = 0; i < document.placements().size(); i++) {
            // Plan pieces line up with the placements whose piece id was not skipped, in document
            // order.
            if (!plan.skipped().contains(document.placements().get(i).pieceId())) kept.add(i);
        }
        // A count mismatch means the plan cannot be mapped back, so the result is null.
        return kept.size() == plan.pieces().size()
            ? kept.stream().mapToInt(Integer::intValue).toArray()
            : null;
    }

    /**
     * Which placement owns a block: from the composed owners while the placements still match
     * them, from geometry when no owner is recorded, -1 otherwise.
     */
    public int owner(int x, int y, int z) {
        // -2 marks a block with no recorded owner
        int piece = owners == null ? -2 : owners.cells().at(x, y, z);
        // No recorded owner, so ownership falls back to hit-testing the current placements.
        if (piece == -2) return at(x, y, z);
        var now = document.placements();
        // Once placements are added or removed since the compose, recorded indices can point at
        // the wrong placement, so -1 is returned.
        if (
            piece < 0 ||
            piece >= owners.placement().length ||
            now.size() != owners.placements().size()
        ) return -1;
        int i = owners.placement()[piece];
        // The recorded owner is trusted only while that index still holds the same piece id as
        // when composed.
        return i >= 0 &&
            i < now.size() &&
            i < owners.placements().size() &&
            now.get(i)
                .pieceId()
                .equals(owners.placements().get(i).pieceId())
            ? i
            : -1;
    }

    /** Forgets the composed owners, so ownership falls back to geometry. */
    public void dropOwners() {
        owners = null;
    }

    /** Edits since {@link #composed}'s snapshot (always true before the first). */
    public boolean dirty() {
        return composedRevision != revision;
    }

    public Path latest() {
        return latest;
    }

    /**
     * The transform to keep: {@code current} when the file shown is the latest composed one, null otherwise.
     */
    public static PlacementTransform keptTransform(Path showing, Path latest, PlacementTransform current) {
        // Normalized so that differently spelled paths to the same file, such as a/./b and a/b,
        // compare equal.
        return showing != null
            && latest != null
            && current != null
            && showing.normalize().equals(latest.normalize())
            ? current
            : null;
    }

    // --- Adjustment choices ---

    /** Default (or null) choices are stored as an empty string. */
    public static String choicesText(ImportChoices choices) {
        // Null and default choices share one stored form, which parseChoices reads back as
        // DEFAULT.
        if (choices == null || choices.equals(ImportChoices.DEFAULT)) return "";
        // Only the NorlaVioImport subtag is stored; parseChoices wraps it back under the same key.
        return choices.apply(new CompoundTag()).getCompoundOrEmpty("NorlaVioImport").toString();
    }

    /** Empty when the stored choices cannot be read, rather than silently falling back to the defaults. */
    public static Optional<ImportChoices> parseChoices(String text) {
        // Empty or null text means the defaults, not a parse failure.
        if (text == null || text.isEmpty()) return Optional.of(ImportChoices.DEFAULT);
        try {
            var root = new CompoundTag();
            root.put("NorlaVioImport", TagParser.parseCompoundFully(text));
            return Optional.of(ImportChoices.read(root));
        } catch (Exception | StackOverflowError bad) {
            return Optional.empty();
        }
    }

    public static ImportChoices choices(String text) {
        // Unlike parseChoices, unreadable text silently becomes the defaults here.
        return parseChoices(text).orElse(ImportChoices.DEFAULT);
    }

    /** Null for a piece whose stored choices cannot be read; such pieces are remembered in {@link #badChoices()}. */
    public ImportChoices choicesFor(String id) {
        // Throws for an unknown id. The bad-choices set is updated on every call, both ways.
        var parsed = parseChoices(document.piece(id).orElseThrow().importChoices());
        if (parsed.isPresent()) {
            badChoices.remove(id);
            return parsed.get();
        }
        badChoices.add(id);
        return null;
    }

    public void setChoices(String id, ImportChoices choices) {
        updatePiece(
            id,
            p ->
                new LayoutDocument.Piece(
                    p.id(),
                    p.path(),
                    p.fingerprint(),
                    p.blockW(),
                    p.blockL(),
                    p.blockH(),
                    choicesText(choices)
                )
        );
        // The stored text now comes from choicesText, so the piece is no longer marked as having
        // bad choices.
        badChoices.remove(id);
    }

    public Set<String> badChoices() {
        return Collections.unmodifiableSet(badChoices);
    }

    /** Document paths use forward slashes whatever the platform's separator. */
    public static String path(Path relative) {
        // Backslashes become forward slashes, so the same file maps to one path on every platform.
        return relative.toString().replace('\\', '/');
    }

    /** A default piece id from a file's base name, made unique among {@code taken}. */
    public static String pieceId(Collection<String> taken, Path relative) {
        var name = relative.getFileName().toString();
        // Cuts at the first dot, so "tower.v2.nbt" gives "tower". A leading dot (dot == 0) keeps
        // the whole name.
        int dot = name.indexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        var base = GeneratedFiles.sanitize(name);
        var id = base;
        int n = 2;
        // Suffixes start at 2: "tower", "tower-2", "tower-3".
        while (taken.contains(id)) {
            id = base + "-" + n++;
        }
        return id;
    }

    // --- Saving ---

    /** 16 hex chars of the SHA-256 of the document text. */
    public static String layoutHash(LayoutDocument document) {
        try {
            // Keeps the first 16 hex characters, which are 64 of the 256 bits. The hash depends on
            // LayoutDocument.toString().
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(
                    document.toString().getBytes(StandardCharsets.UTF_8)
                )
            ).substring(0, 16);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }

    /** {@code <name>.sslayout.json} beside a known file, a bare relative path otherwise. */
    public Path saveTarget() {
        var name = GeneratedFiles.sanitize(document.name()) + ".sslayout.json";
        if (file == null) {
            return Path.of(name);
        }
        // The comparison ignores case, so a file differing only in letter case keeps its existing
        // path.
        return file
                .getFileName()
                .toString()
                .equalsIgnoreCase(name)
            ? file
            : (
                file.getParent() == null ? Path.of(name) : file.getParent().resolve(name)
            );
    }
}
