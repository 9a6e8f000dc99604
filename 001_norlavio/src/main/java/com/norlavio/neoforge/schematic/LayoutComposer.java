/*
 * Merges several placed schematic pieces into one layout by writing their blocks, block data and
 * entities through a LayoutSchematicWriter sized to the union of the pieces' transformed bounds.
 * The constructor checks size, offset and section limits before any work starts. step() then walks
 * the pieces in list order, cells before entities, and can stop at a deadline and later resume
 * from the saved piece index, cell iterator and entity index. Losses that do not abort the run are
 * tallied per warning and piece id for notices(), and finish() builds the result only after step()
 * has reached the end.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

public final class LayoutComposer {
    private final class_1937 level;

    /** One schematic placed into the layout with its transform. */
    public record Piece(String id, SchematicData data, PlacementTransform transform) {
        /**
         * Rejects null components so that box() and step() can use them without checks.
         */
        public Piece {
            Objects.requireNonNull(id);
            Objects.requireNonNull(data);
            Objects.requireNonNull(transform);
        }
    }

    /**
     * These are the kinds of non-fatal loss that notices() reports, each counted per piece id
     * instead of aborting composition.
     */
    public enum Warning {
        BLOCK_DATA_UNTRANSFORMED,
        BLOCK_DATA_DROPPED,
        ENTITY_UNTRANSFORMED,
        ENTITY_DROPPED,
        ENTITY_OUTSIDE_PIECE,
        MANUAL_BLOCKS_DROPPED
    }

    /**
     * Holds how many times one warning was counted for one piece id.
     */
    public record Notice(Warning warning, String pieceId, int count) {}

    /**
     * This is the thread that built the composer; step() refuses any other thread because the
     * cursor fields are mutated without synchronisation.
     */
    private final Thread owner = Thread.currentThread();
    private final List<Piece> pieces;
    private final LayoutSchematicWriter writer;
    private final class_2338 origin;
    private final class_2338 min;
    private final class_2338 max;
    /**
     * Maps each warning to piece ids and their running counts. The EnumMap keeps warnings in
     * declaration order, and the inner LinkedHashMap keeps piece ids in first-warned order, which
     * fixes the order that notices() returns.
     */
    private final Map<Warning, Map<String, Integer>> counts =
            new EnumMap<>(Warning.class);
    /**
     * Caches source state to transformed state for the current piece, and is cleared when a piece
     * ends because the next piece has its own transform.
     */
    private final Map<class_2680, class_2680> states = new HashMap<>();

    /**
     * These fields form the resume cursor: the piece in progress, its next entity index, and its
     * cell iterator, which is null until that piece's cells are started.
     */
    private int piece;
    private int entity;
    private Iterator<SchematicData.Cell> cells;

    public LayoutComposer(class_1937 level, List<Piece> selected, class_2338 generationOrigin) {
        // An empty list would leave lower and upper at their sentinels and give an inverted box,
        // so it is rejected here.
        if (selected.isEmpty()) throw new IllegalArgumentException("no_pieces");
        this.level = level;
        this.pieces = List.copyOf(selected);
        this.origin = generationOrigin.method_10062();

        int[] lower = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] upper = {
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE
        };
        for (Piece p : pieces) {
            var b = box(p);
            lower[0] = Math.min(lower[0], b[0].x());
            lower[1] = Math.min(lower[1], b[0].y());
            lower[2] = Math.min(lower[2], b[0].z());
            upper[0] = Math.max(upper[0], b[1].x());
            upper[1] = Math.max(upper[1], b[1].y());
            upper[2] = Math.max(upper[2], b[1].z());
        }
        min = new class_2338(lower[0], lower[1], lower[2]);
        max = new class_2338(upper[0], upper[1], upper[2]);
        // The limits are checked with a section count of 0 first, so an oversized or far-offset
        // box fails before the section loop walks it.
        LayoutSchematicWriter.checkLimits(min, max, 0L);
        LayoutSchematicWriter.checkOffset(min, generationOrigin);
        // Counts the distinct sections touched by any piece, relative to the generation origin.
        // Subtraction binds tighter than >>, and the arithmetic shift floors, so with origin x 0 a
        // box spanning x -1..40 covers sections -1..2. Overlapping pieces share entries.
        var sections = new HashSet<Long>();
        for (Piece p : pieces) {
            var b = box(p);
            for (int x = b[0].x() - generationOrigin.method_10263() >> 4;
                    x <= b[1].x() - generationOrigin.method_10263() >> 4; ++x)
                for (int y = b[0].y() - generationOrigin.method_10264() >> 4;
                        y <= b[1].y() - generationOrigin.method_10264() >> 4; ++y)
                    for (int z = b[0].z() - generationOrigin.method_10260() >> 4;
                            z <= b[1].z() - generationOrigin.method_10260() >> 4; ++z) {
                        sections.add(class_2338.method_10064(x, y, z));
                        // Stops as soon as the set passes 8192 entries rather than enumerating a
                        // huge box completely.
                        if (sections.size() > 8192)
                            throw new LayoutSchematicWriter.LimitException(
                                    "sections", sections.size(), 8192L);
                    }
        }
        // The writer runs checkLimits again with the real section count.
        writer = new LayoutSchematicWriter(min, max, sections.size());
    }

    /**
     * Placement can swap or negate axes, so the transformed corners are sorted per axis. If min
     * maps to (4,0,-2) and max maps to (0,3,1), the result is (0,0,-2) to (4,3,1).
     */
    public static GridPos[] box(Piece p) {
        var b = p.data().bounds();
        var a = p.transform().apply(b.min());
        var c = p.transform().apply(b.max());
        return new GridPos[] {
                new GridPos(Math.min(a.x(), c.x()), Math.min(a.y(), c.y()), Math.min(a.z(), c.z())),
                new GridPos(Math.max(a.x(), c.x()), Math.max(a.y(), c.y()), Math.max(a.z(), c.z())),
        };
    }

    public class_2338 min() {
        return min;
    }

    public class_2338 max() {
        return max;
    }

    /** Processes until {@code deadline}; false means resumable work remains. */
    public boolean step(long deadline) {
        if (Thread.currentThread() != owner)
            throw new IllegalStateException(
                    "LayoutComposer used off its game thread");
        while (piece < pieces.size()) {
            var p = pieces.get(piece);
            var t = p.transform();
            // A null iterator marks a piece that has not started. This block opens its cells,
            // resets the entity cursor and reports its manual blocks once, as their summed counts,
            // because they are never written.
            if (cells == null) {
                cells = p.data().cells().iterator();
                entity = 0;
                if (!p.data().manualBlocks().isEmpty())
                    count(Warning.MANUAL_BLOCKS_DROPPED, p.id(),
                            p.data().manualBlocks().stream()
                                    .mapToInt(SchematicData.ManualBlock::count)
                                    .sum());
            }

            while (cells.hasNext()) {
                var cell = cells.next();
                var at = t.apply(new GridPos(
                        cell.position().method_10263(),
                        cell.position().method_10264(),
                        cell.position().method_10260()));
                // Each distinct source state of a piece is transformed only once.
                var state = states.computeIfAbsent(
                        cell.state(), s -> BlockTransforms.apply(s, t, true));
                var pos = new class_2338(at.x(), at.y(), at.z());
                // An empty state never replaces a block that is already written, and skipping it
                // here also avoids resolving its block data. Non-empty states do overwrite, so the
                // later piece in the list wins.
                if (!SchematicData.empty(state) || !writer.occupied(pos))
                    writer.block(pos, state, data(p, cell), piece);
                // The deadline is checked after each unit of work, so every call processes at
                // least one cell or entity while any remain.
                if (System.nanoTime() > deadline) return false;
            }

            var entities = p.data().entities();
            // The index advances before compose() runs, so an entity whose compose() throws is not
            // retried by a later call.
            while (entity < entities.size()) {
                compose(p, entities.get(entity++));
                if (System.nanoTime() > deadline) return false;
            }

            // The piece is finished; nulling the iterator makes the next pass start the following
            // piece's cells.
            ++piece;
            cells = null;
            states.clear();
        }
        return true;
    }

    /**
     * Returns the block data to store for a cell, or null if there is none. The transformed result
     * of SavedBlockData.select is preferred. If that throws, the raw data is kept untransformed
     * after migration from an older data version, with an id filled in when missing, and data that
     * fails migration or still lacks an id is dropped with a warning.
     */
    private class_2487 data(Piece p, SchematicData.Cell cell) {
        if (!cell.hasSavedData()) return null;
        try {
            return SavedBlockData.select(
                    cell, p.data().dataVersion(), p.transform(), true,
                    level.method_30349());
        } catch (RuntimeException ex) {
            var raw = cell.data();
            int current = class_155.method_16673()
                    .comp_4026().comp_4038();
            // A negative data version skips migration, and so does data already at or above the
            // running version.
            if (p.data().dataVersion() >= 0
                    && p.data().dataVersion() < current)
                try {
                    raw = SavedDataMigration.blockEntity(
                            raw, p.data().dataVersion());
                } catch (RuntimeException ignored) {
                    count(Warning.BLOCK_DATA_DROPPED, p.id(), 1);
                    return null;
                }
            // This is attempted only when method_31709 is true for the cell's state, and the type
            // from fresh() becomes the id string.
            if (!raw.method_10545("id") && cell.state().method_31709()) {
                var type = class_7923.field_41181.method_10221(LayoutComposer.fresh(
                        cell.state()));
                if (type != null) raw.method_10582("id", type.toString());
            }
            if (!raw.method_10545("id")) {
                count(Warning.BLOCK_DATA_DROPPED, p.id(), 1);
                return null;
            }
            count(Warning.BLOCK_DATA_UNTRANSFORMED, p.id(), 1);
            return raw;
        }
    }

    /**
     * Casts the state's block to class_2343, calls method_10123 at class_2338.field_10980, and
     * returns method_11017 of the result, or null when that call yields null.
     */
    private static class_2591<?> fresh(class_2680 state) {
        var entity = ((class_2343) state
                .method_26204()).method_10123(class_2338.field_10980, state);
        return entity == null ? null : entity.method_11017();
    }

    /**
     * Turns one stored entity wrapper into a positioned snapshot for the writer.
     * SavedEntityData.prepare receives the piece transform and two fresh random UUIDs. If it
     * throws, fallback() edits the raw tag instead, and a null result counts as dropped.
     */
    private void compose(Piece p, class_2487 wrapper) {
        var t = p.transform();
        // The cap is checked before prepare(), so a full layout stops without building another
        // entity.
        if (writer.entityCount() >= 4096)
            throw new LayoutSchematicWriter.LimitException(
                    "entities", writer.entityCount() + 1L, 4096L);
        class_1297 e;
        try {
            e = SavedEntityData.prepare(
                    level, wrapper, p.data().dataVersion(), t, UUID.randomUUID(),
                    UUID.randomUUID(), true, true);
        } catch (RuntimeException ex) {
            fallback(p, wrapper);
            return;
        }
        if (e == null) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
            return;
        }
        try {
            writer.entity(e.method_19538(), SavedEntityData.snapshot(e));
            outside(p, e.method_19538());
        } catch (LayoutSchematicWriter.LimitException limit) {
            throw limit;
        } catch (RuntimeException ex) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
        } finally {
            // This runs in every outcome, including a rethrown limit, and calls method_31472 on
            // each member of EntityGraphs.members(e).
            for (var member : EntityGraphs.members(e)) member.method_31472();
        }
    }

    /**
     * Handles an entity that prepare() rejected by editing its saved tag directly. The tag is
     * copied, migrated if its version is older, and stripped of retired fields. Then its position,
     * first rotation value and optional block anchor are mapped through the placement. The rest of
     * the tag stays as stored, so success is counted as ENTITY_UNTRANSFORMED.
     */
    private void fallback(Piece p, class_2487 wrapper) {
        var t = p.transform();
        try {
            var nbt = wrapper.method_68568("nbt").method_10553();
            var pos = Nbt.list(wrapper, "pos", 6);
            // Without exactly three position values and an id of the required tag type, there is
            // nothing placeable to write.
            if (pos.size() != 3 || !Nbt.has(nbt, "id", 8)) {
                count(Warning.ENTITY_DROPPED, p.id(), 1);
                return;
            }
            int version = p.data().dataVersion();
            int current = class_155.method_16673()
                    .comp_4026().comp_4038();
            if (version >= 0 && version < current)
                nbt = SavedDataMigration.entity(nbt, version);
            SavedDataMigration.dropRetiredFields(nbt);
            var world = SavedEntityData.point(new class_243(
                    pos.method_68574(0, 0.0), pos.method_68574(1, 0.0), pos.method_68574(2, 0.0)), t);
            var rotation = Nbt.list(nbt, "Rotation", 5);
            // Only the first rotation value passes through SavedEntityData.yaw; the second is
            // copied unchanged.
            if (rotation.size() == 2) {
                var values = new class_2499();
                values.add(class_2494.method_23244(
                        SavedEntityData.yaw(rotation.method_68575(0, 0.0F), t)));
                values.add(rotation.method_10534(1).method_10707());
                nbt.method_10566("Rotation", values);
            }
            // The optional anchor is mapped with the same transform as the cells, so it lands on
            // the piece's transformed grid.
            var anchor = Nbt.list(wrapper, "blockPos", 3);
            if (anchor.size() == 3) {
                var target = t.apply(new GridPos(anchor.method_68576(0, 0),
                        anchor.method_68576(1, 0), anchor.method_68576(2, 0)));
                    Port26.putAnchor(nbt,
                        target.x(), target.y(), target.z());
            }
            writer.entity(world, nbt);
            outside(p, world);
            count(Warning.ENTITY_UNTRANSFORMED, p.id(), 1);
        } catch (LayoutSchematicWriter.LimitException limit) {
            throw limit;
        } catch (RuntimeException again) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
        }
    }

    /**
     * Upper bounds get +1 because an entity position is continuous and the last block spans up to
     * max+1. For a box with x 0..9, an entity at 10.0 is inside and one at 10.01 is counted as
     * outside; either way the entity is still written.
     */
    private void outside(Piece p, class_243 at) {
        var b = box(p);
        if (at.field_1352 < b[0].x() || at.field_1351 < b[0].y() || at.field_1350 < b[0].z()
                || at.field_1352 > b[1].x() + 1 || at.field_1351 > b[1].y() + 1
                || at.field_1350 > b[1].z() + 1)
            count(Warning.ENTITY_OUTSIDE_PIECE, p.id(), 1);
    }

    private void count(Warning warning, String id, int n) {
        counts.computeIfAbsent(warning, ignored -> new LinkedHashMap<>())
                .merge(id, n, Integer::sum);
    }

    /**
     * Flattens the tallies, by warning order and then by piece-id order, into an immutable list.
     */
    public List<Notice> notices() {
        var out = new ArrayList<Notice>();
        counts.forEach((warning, ids) -> ids.forEach(
                (id, n) -> out.add(new Notice(warning, id, n))));
        return List.copyOf(out);
    }

    public boolean done() {
        return piece >= pieces.size();
    }

    public LayoutOwners owners() {
        return writer.owners();
    }

    public class_2487 finish(class_2487 generator) {
        // step() must have returned true, and the writer's own finish() works only once.
        if (!done()) throw new IllegalStateException("Composition incomplete");
        return writer.finish(origin, generator);
    }
}
