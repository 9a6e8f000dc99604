/*
 * Composes several transformed schematic pieces into one layout, written through
 * LayoutSchematicWriter over as many calls as needed. The constructor unions the pieces'
 * transformed boxes and counts the 16-block sections they touch relative to origin, checking
 * limits before it creates the writer. step() handles pieces in order, writing each cell's
 * transformed state and block data and then the piece's entities. It returns false when the
 * deadline passes and resumes from the saved piece, iterator and entity index. Data or entity
 * problems are tallied per warning and piece for notices(), and finish() works only once done() is
 * true.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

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
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class LayoutComposer {
    /**
     * Captured at construction; step() refuses any other thread.
     */
    private final Thread owner = Thread.currentThread();
    private final class_1937 level;
    private final List<Piece> pieces;
    private final LayoutSchematicWriter writer;
    private final class_2338 origin;
    private final class_2338 min;
    private final class_2338 max;
    /**
     * An EnumMap, so notices come out in Warning declaration order and pieces in the order they
     * were first counted.
     */
    private final Map<Warning, Map<String, Integer>> counts = new EnumMap<>(Warning.class);
    /**
     * Caches transformed states for the current piece only. It is cleared between pieces because
     * each piece has its own transform.
     */
    private final Map<class_2680, class_2680> states = new HashMap<>();
    /**
     * Resume cursor: the piece index, the entity index within it, and a cells iterator that is
     * null until the piece starts.
     */
    private int piece;
    private int entity;
    private Iterator<SchematicData.Cell> cells;

    public record Piece(String id, SchematicData data, PlacementTransform transform) {
        public Piece {
            Objects.requireNonNull(id);
            Objects.requireNonNull(data);
            Objects.requireNonNull(transform);
        }
    }

    public enum Warning {
        BLOCK_DATA_UNTRANSFORMED,
        BLOCK_DATA_DROPPED,
        ENTITY_UNTRANSFORMED,
        ENTITY_DROPPED,
        ENTITY_OUTSIDE_PIECE,
        MANUAL_BLOCKS_DROPPED
    }

    public record Notice(Warning warning, String pieceId, int count) {
    }

    public LayoutComposer(class_1937 level, List<Piece> pieces, class_2338 origin) {
        if (pieces.isEmpty()) throw new IllegalArgumentException("no_pieces");
        this.level = level;
        this.pieces = List.copyOf(pieces);
        this.origin = origin.method_10062();
        // Union of the transformed boxes of every piece, inclusive on both ends.
        int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Piece p : this.pieces) {
            GridPos[] box = box(p);
            lo[0] = Math.min(lo[0], box[0].x()); lo[1] = Math.min(lo[1], box[0].y()); lo[2] = Math.min(lo[2], box[0].z());
            hi[0] = Math.max(hi[0], box[1].x()); hi[1] = Math.max(hi[1], box[1].y()); hi[2] = Math.max(hi[2], box[1].z());
        }
        min = new class_2338(lo[0], lo[1], lo[2]);
        max = new class_2338(hi[0], hi[1], hi[2]);
        LayoutSchematicWriter.checkLimits(min, max, 0);
        LayoutSchematicWriter.checkOffset(min, origin);
        HashSet<Long> sections = new HashSet<>();
        for (Piece p : this.pieces) {
            GridPos[] box = box(p);
            // The arithmetic shift floors, so offsets -16..-1 fall in section -1. Example:
            // relative x from -3 to 20 spans sections -1..1.
            for (int x = (box[0].x() - origin.method_10263()) >> 4; x <= ((box[1].x() - origin.method_10263()) >> 4); x++)
            for (int y = (box[0].y() - origin.method_10264()) >> 4; y <= ((box[1].y() - origin.method_10264()) >> 4); y++)
            for (int z = (box[0].z() - origin.method_10260()) >> 4; z <= ((box[1].z() - origin.method_10260()) >> 4); z++) {
                sections.add(class_2338.method_10064(x, y, z));
                // Throws as soon as more than 8192 distinct sections are touched. The final count
                // sizes the writer.
                if (sections.size() > 8192) throw new LayoutSchematicWriter.LimitException("sections", sections.size(), 8192);
            }
        }
        writer = new LayoutSchematicWriter(min, max, sections.size());
    }

    /**
     * Transforms both corners and reorders each axis, because the transform can swap which corner
     * is smaller.
     */
    public static GridPos[] box(Piece p) {
        GridBounds b = p.data().bounds();
        GridPos transformedMin = p.transform().apply(b.min());
        GridPos transformedMax = p.transform().apply(b.max());
        return new GridPos[]{new GridPos(Math.min(transformedMin.x(), transformedMax.x()),
                Math.min(transformedMin.y(), transformedMax.y()), Math.min(transformedMin.z(), transformedMax.z())),
            new GridPos(Math.max(transformedMin.x(), transformedMax.x()),
                Math.max(transformedMin.y(), transformedMax.y()), Math.max(transformedMin.z(), transformedMax.z()))};
    }

    public class_2338 min() {
        return min;
    }

    public class_2338 max() {
        return max;
    }

    /**
     * Returns true once every piece is written. The deadline is checked after each cell or entity,
     * so each call makes at least one unit of progress.
     */
    public boolean step(long deadlineNanos) {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("LayoutComposer used off its game thread");
        }
        while (piece < pieces.size()) {
            Piece p = pieces.get(piece);
            PlacementTransform t = p.transform();
            if (cells == null) {
                cells = p.data().cells().iterator();
                entity = 0;
                // Manual blocks cannot be composed, so their total count is reported once when the
                // piece starts.
                if (!p.data().manualBlocks().isEmpty()) {
                    count(Warning.MANUAL_BLOCKS_DROPPED, p.id(),
                        p.data().manualBlocks().stream().mapToInt(SchematicData.ManualBlock::count).sum());
                }
            }
            while (cells.hasNext()) {
                SchematicData.Cell cell = cells.next();
                GridPos at = t.apply(new GridPos(cell.position().method_10263(), cell.position().method_10264(),
                    cell.position().method_10260()));
                class_2680 state = states.computeIfAbsent(cell.state(), s -> BlockTransforms.apply(s, t, true));
                class_2338 pos = new class_2338(at.x(), at.y(), at.z());
                // An empty state never overwrites a cell that is already written.
                if (!SchematicData.empty(state) || !writer.occupied(pos)) {
                    writer.block(pos, state, data(p, cell), piece);
                }
                if (System.nanoTime() > deadlineNanos) return false;
            }
            List<class_2487> entities = p.data().entities();
            while (entity < entities.size()) {
                compose(p, entities.get(entity++));
                if (System.nanoTime() > deadlineNanos) return false;
            }
            // Advances only after the cells and the entities are both done, then resets the
            // per-piece state.
            piece++;
            cells = null;
            states.clear();
        }
        return true;
    }

    /**
     * Returns null when the cell has no saved data. It first tries a transformed selection. If
     * that throws, it falls back to the raw data, migrated when older than the game, and reports
     * it as untransformed.
     */
    private class_2487 data(Piece p, SchematicData.Cell cell) {
        if (!cell.hasSavedData()) return null;
        try {
            return SavedBlockData.select(cell, p.data().dataVersion(), p.transform(), true, level.method_30349());
        } catch (RuntimeException ex) {
            class_2487 raw = cell.data();
            int current = class_155.method_16673().method_37912().method_38494();
            if (p.data().dataVersion() >= 0 && p.data().dataVersion() < current) {
                try {
                    raw = SavedDataMigration.blockEntity(raw, p.data().dataVersion());
                } catch (RuntimeException failed) {
                    count(Warning.BLOCK_DATA_DROPPED, p.id(), 1);
                    return null;
                }
            }
            // A missing id is taken from the block entity type the cell's state would create. The
            // state check gates the cast in fresh().
            if (!raw.method_10545("id") && cell.state().method_31709()) {
                class_2960 type = class_7923.field_41181.method_10221(fresh(cell.state()));
                if (type != null) raw.method_10582("id", type.toString());
            }
            // Data without an id is dropped and counted.
            if (!raw.method_10545("id")) {
                count(Warning.BLOCK_DATA_DROPPED, p.id(), 1);
                return null;
            }
            count(Warning.BLOCK_DATA_UNTRANSFORMED, p.id(), 1);
            return raw;
        }
    }

    /**
     * Builds a throwaway block entity at a fixed position only to read its type, and returns null
     * if none is created.
     */
    private static class_2591<?> fresh(class_2680 state) {
        class_2586 be = ((class_2343) state.method_26204()).method_10123(class_2338.field_10980, state);
        return be == null ? null : be.method_11017();
    }

    private void compose(Piece p, class_2487 wrapper) {
        PlacementTransform t = p.transform();
        // Checked before preparing; the reported count is the one this entity would reach.
        if (writer.entityCount() >= 4096) throw new LayoutSchematicWriter.LimitException("entities", writer.entityCount() + 1L, 4096);
        class_1297 prepared;
        try {
            // Preparation failure goes to the untransformed fallback, and a null result counts as
            // dropped.
            prepared = SavedEntityData.prepare(level, wrapper, p.data().dataVersion(), t, UUID.randomUUID(), UUID.randomUUID(), true, true);
        } catch (RuntimeException ex) {
            fallback(p, wrapper);
            return;
        }
        if (prepared == null) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
            return;
        }
        try {
            writer.entity(prepared.method_19538(), SavedEntityData.snapshot(prepared));
            outside(p, prepared.method_19538());
        } catch (LayoutSchematicWriter.LimitException limit) {
            throw limit;
        } catch (RuntimeException ex) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
        } finally {
            // Every member of the prepared entity graph is discarded, whether or not writing
            // succeeded.
            for (class_1297 member : EntityGraphs.members(prepared)) member.method_31472();
        }
    }

    /**
     * Writes the raw entity NBT with only its position, yaw and TileX/TileY/TileZ anchor
     * transformed, and keeps pitch as it is. Three pos values and an id are required; any failure
     * except a limit drops the entity.
     */
    private void fallback(Piece p, class_2487 wrapper) {
        PlacementTransform t = p.transform();
        try {
            class_2487 nbt = wrapper.method_10562("nbt").method_10553();
            class_2499 pos = wrapper.method_10554("pos", 6);
            if (pos.size() != 3 || !nbt.method_10573("id", 8)) {
                count(Warning.ENTITY_DROPPED, p.id(), 1);
                return;
            }
            int version = p.data().dataVersion();
            int current = class_155.method_16673().method_37912().method_38494();
            if (version >= 0 && version < current) nbt = SavedDataMigration.entity(nbt, version);
            class_243 world = SavedEntityData.point(new class_243(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2)), t);
            class_2499 rotation = nbt.method_10554("Rotation", 5);
            if (rotation.size() == 2) {
                class_2499 r = new class_2499();
                r.add(class_2494.method_23244(SavedEntityData.yaw(rotation.method_10604(0), t)));
                r.add(rotation.method_10534(1).method_10707());
                nbt.method_10566("Rotation", r);
            }
            class_2499 anchor = wrapper.method_10554("blockPos", 3);
            if (anchor.size() == 3) {
                GridPos a = t.apply(new GridPos(anchor.method_10600(0), anchor.method_10600(1), anchor.method_10600(2)));
                nbt.method_10569("TileX", a.x()); nbt.method_10569("TileY", a.y()); nbt.method_10569("TileZ", a.z());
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
     * Box corners are block coordinates, so positions up to max + 1, the far face of the last
     * block, still count as inside.
     */
    private void outside(Piece p, class_243 at) {
        GridPos[] box = box(p);
        if (at.field_1352 < box[0].x() || at.field_1351 < box[0].y() || at.field_1350 < box[0].z()
            || at.field_1352 > box[1].x() + 1 || at.field_1351 > box[1].y() + 1 || at.field_1350 > box[1].z() + 1) {
            count(Warning.ENTITY_OUTSIDE_PIECE, p.id(), 1);
        }
    }

    private void count(Warning w, String id, int n) {
        counts.computeIfAbsent(w, k -> new LinkedHashMap<>()).merge(id, n, Integer::sum);
    }

    /**
     * One notice per warning and piece, in the order kept by counts.
     */
    public List<Notice> notices() {
        List<Notice> out = new ArrayList<>();
        counts.forEach((w, byPiece) -> byPiece.forEach((id, n) -> out.add(new Notice(w, id, n))));
        return List.copyOf(out);
    }

    public boolean done() {
        return piece >= pieces.size();
    }

    public LayoutOwners owners() {
        return writer.owners();
    }

    /**
     * Fails while any piece remains; afterwards the writer produces the tag relative to origin.
     */
    public class_2487 finish(class_2487 generator) {
        if (!done()) throw new IllegalStateException("Composition incomplete");
        return writer.finish(origin, generator);
    }
}
