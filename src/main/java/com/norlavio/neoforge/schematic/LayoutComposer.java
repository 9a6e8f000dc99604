/*
 * Combines several placed schematic pieces into one schematic through LayoutSchematicWriter, doing
 * the work in time-limited steps on the thread that built it. The constructor takes the union box
 * of every piece's transformed bounds, checks size and offset limits, and counts the distinct
 * 16-block sections touched, relative to the origin, before it creates the writer. step goes
 * through the pieces in list order, writing each piece's cells first and then its entities. It
 * keeps its position in fields so a later call continues after a deadline stop. Saved data that
 * cannot be transformed is written raw or dropped, and each case is counted per warning and piece
 * for notices; finish needs step to have returned true.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Foreground-readable layout composition. Construction measures and checks limits; stepping writes bounded work; notices explain source-specific drops/degradation. */
public final class LayoutComposer {
    /**
     * Captured at construction; step refuses to run on any other thread.
     */
    private final Thread owner = Thread.currentThread();
    private final Level level;
    private final List<Piece> pieces;
    private final LayoutSchematicWriter writer;
    private final BlockPos origin;
    private final BlockPos min;
    private final BlockPos max;
    /**
     * The id is the key under which this piece's notices are counted; null components are
     * rejected.
     */
    public record Piece(String id, SchematicData data, PlacementTransform transform) {
        public Piece {
            Objects.requireNonNull(id);
            Objects.requireNonNull(data);
            Objects.requireNonNull(transform);
        }
    }
    public enum Warning { BLOCK_DATA_UNTRANSFORMED, BLOCK_DATA_DROPPED, ENTITY_UNTRANSFORMED, ENTITY_DROPPED, ENTITY_OUTSIDE_PIECE, MANUAL_BLOCKS_DROPPED }
    public record Notice(Warning warning, String pieceId, int count) {}
    /**
     * Per warning, sums keyed by piece id in first-counted order; the EnumMap yields warnings in
     * declaration order, which fixes the order of notices().
     */
    private final Map<Warning, Map<String, Integer>> counts = new EnumMap<>(Warning.class);
    /**
     * Caches transformed states for the current piece only; it is cleared when a piece finishes
     * because the next piece has a different transform.
     */
    private final Map<BlockState, BlockState> states = new HashMap<>();
    /**
     * Index of the piece being written; equal to pieces.size() once everything is written.
     */
    private int piece;
    /**
     * Next entity of the current piece to compose, reset when a piece starts.
     */
    private int entity;
    /**
     * Null means the current piece has not started yet; otherwise it holds the resume point among
     * the cells.
     */
    private Iterator<SchematicData.Cell> cells;

    public LayoutComposer(Level level, List<Piece> pieces, BlockPos origin) {
        // An empty list is rejected because the union box below would be left at its MAX/MIN
        // seeds.
        if (pieces.isEmpty()) throw new IllegalArgumentException("no_pieces");
        this.level = level;
        this.pieces = List.copyOf(pieces);
        this.origin = origin.immutable();
        // Seeded with the extremes so the first piece's box sets both corners.
        int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Piece p : this.pieces) {
            GridPos[] b = box(p);
            lo[0] = Math.min(lo[0], b[0].x()); lo[1] = Math.min(lo[1], b[0].y()); lo[2] = Math.min(lo[2], b[0].z());
            hi[0] = Math.max(hi[0], b[1].x()); hi[1] = Math.max(hi[1], b[1].y()); hi[2] = Math.max(hi[2], b[1].z());
        }
        min = new BlockPos(lo[0], lo[1], lo[2]);
        max = new BlockPos(hi[0], hi[1], hi[2]);
        LayoutSchematicWriter.checkLimits(min, max, 0L);
        LayoutSchematicWriter.checkOffset(min, origin);
        HashSet<Long> sections = new HashSet<>();
        for (Piece p : this.pieces) {
            GridPos[] b = box(p);
            // Offsets from the origin are shifted right by 4, which floors even for negatives:
            // offsets -1 to 17 give section indices -1, 0 and 1.
            for (int x = (b[0].x() - origin.getX()) >> 4; x <= (b[1].x() - origin.getX()) >> 4; x++)
                for (int y = (b[0].y() - origin.getY()) >> 4; y <= (b[1].y() - origin.getY()) >> 4; y++)
                    for (int z = (b[0].z() - origin.getZ()) >> 4; z <= (b[1].z() - origin.getZ()) >> 4; z++) {
                        sections.add(BlockPos.asLong(x, y, z));
                        // Checked inside the loop so an oversized layout fails as soon as the set
                        // passes MAX_SECTIONS; overlapping pieces share sections because the set
                        // removes duplicates.
                        if (sections.size() > LayoutSchematicWriter.MAX_SECTIONS) throw new LayoutSchematicWriter.LimitException("sections", sections.size(), LayoutSchematicWriter.MAX_SECTIONS);
                    }
        }
        writer = new LayoutSchematicWriter(min, max, sections.size());
    }

    /**
     * Transforms the two bound corners and re-sorts each axis, because rotating or mirroring can
     * swap which corner is smaller; corners mapped to x 0 and x -3 give a box from -3 to 0.
     */
    public static GridPos[] box(Piece p) {
        GridBounds b = p.data().bounds();
        GridPos a = p.transform().apply(b.min());
        GridPos c = p.transform().apply(b.max());
        return new GridPos[]{new GridPos(Math.min(a.x(), c.x()), Math.min(a.y(), c.y()), Math.min(a.z(), c.z())), new GridPos(Math.max(a.x(), c.x()), Math.max(a.y(), c.y()), Math.max(a.z(), c.z()))};
    }

    public BlockPos min() { return min; }
    public BlockPos max() { return max; }

    /** Returns false once the deadline has passed; all iterator state survives so a later call resumes without re-reading finished work. */
    public boolean step(long deadlineNanos) {
        if (Thread.currentThread() != owner) throw new IllegalStateException("LayoutComposer used off its game thread");
        while (piece < pieces.size()) {
            Piece p = pieces.get(piece);
            PlacementTransform t = p.transform();
            // First visit to a piece: open its cell iterator, reset the entity index, and count
            // its manual blocks as dropped, using the sum of their counts.
            if (cells == null) {
                cells = p.data().cells().iterator();
                entity = 0;
                if (!p.data().manualBlocks().isEmpty()) count(Warning.MANUAL_BLOCKS_DROPPED, p.id(), p.data().manualBlocks().stream().mapToInt(SchematicData.ManualBlock::count).sum());
            }
            while (cells.hasNext()) {
                SchematicData.Cell cell = cells.next();
                GridPos at = t.apply(new GridPos(cell.position().getX(), cell.position().getY(), cell.position().getZ()));
                // The cache key is the source state; this is valid because t stays fixed until the
                // piece ends and the cache is cleared.
                BlockState state = states.computeIfAbsent(cell.state(), value -> BlockTransforms.apply(value, t, true));
                BlockPos pos = new BlockPos(at.x(), at.y(), at.z());
                // States for which SchematicData.empty is true are written only where nothing has
                // been written yet, so they never overwrite an earlier piece's block; other states
                // always overwrite. The piece index is passed as the cell's owner.
                if (!SchematicData.empty(state) || !writer.occupied(pos)) writer.block(pos, state, data(p, cell), piece);
                // The deadline is checked after each cell, so every call makes progress even when
                // the deadline has already passed.
                if (System.nanoTime() > deadlineNanos) return false;
            }
            List<CompoundTag> entities = p.data().entities();
            while (entity < entities.size()) {
                // The index advances before compose runs, so a resumed call never repeats an
                // entity, including one whose compose threw.
                compose(p, entities.get(entity++));
                if (System.nanoTime() > deadlineNanos) return false;
            }
            // Piece finished: clearing cells makes the next loop pass start the next piece.
            piece++;
            cells = null;
            states.clear();
        }
        return true;
    }

    /**
     * Returns the block entity tag for a cell, or null when it has none or it is dropped. The
     * transformed tag from SavedBlockData.select comes first. If that throws, the raw tag is used
     * instead and counted as untransformed.
     */
    private CompoundTag data(Piece p, SchematicData.Cell cell) {
        if (!cell.hasSavedData()) return null;
        try { return SavedBlockData.select(cell, p.data().dataVersion(), p.transform(), true, level.registryAccess()); }
        catch (RuntimeException ignored) {
            CompoundTag raw = cell.data();
            // Fall back to the raw saved data, migrated first when it comes from an older data version.
            int current = SharedConstants.getCurrentVersion().dataVersion().version();
            // Migration runs only for a known (non-negative) version older than the running game;
            // a migration failure drops the tag.
            if (p.data().dataVersion() >= 0 && p.data().dataVersion() < current) {
                try { raw = SavedDataMigration.blockEntity(raw, p.data().dataVersion()); }
                catch (RuntimeException failed) { count(Warning.BLOCK_DATA_DROPPED, p.id(), 1); return null; }
            }
            // A missing "id" is filled from the registry key of the type of a freshly made block
            // entity for the cell's state.
            if (!raw.contains("id") && cell.state().hasBlockEntity()) {
                Identifier key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(fresh(cell.state()));
                if (key != null) raw.putString("id", key.toString());
            }
            if (!raw.contains("id")) { count(Warning.BLOCK_DATA_DROPPED, p.id(), 1); return null; }
            count(Warning.BLOCK_DATA_UNTRANSFORMED, p.id(), 1);
            return raw;
        }
    }

    /**
     * Casts to EntityBlock, so it may only be called for states that report a block entity, as
     * data does. The throwaway entity at ZERO is used only to read its type; a block that creates
     * none yields null.
     */
    private static BlockEntityType<?> fresh(BlockState state) {
        BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(BlockPos.ZERO, state);
        return be == null ? null : be.getType();
    }

    /**
     * Writes one entity through the full prepare path. A preparation failure goes to fallback, a
     * null result is dropped, and writer limit errors are rethrown so they stop the whole step
     * call.
     */
    private void compose(Piece p, CompoundTag wrapper) {
        PlacementTransform t = p.transform();
        // The entity limit is checked before any entity is prepared.
        if (writer.entityCount() >= LayoutSchematicWriter.MAX_ENTITIES) throw new LayoutSchematicWriter.LimitException("entities", writer.entityCount() + 1L, LayoutSchematicWriter.MAX_ENTITIES);
        Entity prepared;
        try { prepared = SavedEntityData.prepare(level, wrapper, p.data().dataVersion(), t, UUID.randomUUID(), UUID.randomUUID(), true, true); }
        catch (RuntimeException ignored) { fallback(p, wrapper); return; }
        if (prepared == null) { count(Warning.ENTITY_DROPPED, p.id(), 1); return; }
        try {
            writer.entity(prepared.position(), SavedEntityData.snapshot(prepared));
            outside(p, prepared.position());
        } catch (LayoutSchematicWriter.LimitException fatal) {
            throw fatal;
        } catch (RuntimeException ignored) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
        } finally {
            // Every entity in the prepared graph is discarded on success and failure alike.
            for (Entity member : EntityGraphs.members(prepared)) member.discard();
        }
    }

    /**
     * Writes the entity's saved NBT with only its position, yaw and anchor transformed. Needs a
     * three-element "pos" list and a string "id", otherwise it is dropped. The nbt is copied so
     * the piece's stored wrapper is left unchanged.
     */
    private void fallback(Piece p, CompoundTag wrapper) {
        PlacementTransform t = p.transform();
        try {
            CompoundTag nbt = wrapper.getCompoundOrEmpty("nbt").copy();
            ListTag pos = Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE);
            if (pos.size() != 3 || !Nbt.has(nbt, "id", Tag.TAG_STRING)) { count(Warning.ENTITY_DROPPED, p.id(), 1); return; }
            int version = p.data().dataVersion();
            int current = SharedConstants.getCurrentVersion().dataVersion().version();
            if (version >= 0 && version < current) nbt = SavedDataMigration.entity(nbt, version);
            SavedDataMigration.dropRetiredFields(nbt);
            // Missing list elements default to 0.
            Vec3 world = SavedEntityData.point(new Vec3(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0)), t);
            ListTag rotation = Nbt.list(nbt, "Rotation", Tag.TAG_FLOAT);
            // Only yaw, the first element, is transformed; pitch is copied unchanged.
            if (rotation.size() == 2) {
                ListTag r = new ListTag();
                r.add(FloatTag.valueOf(SavedEntityData.yaw(rotation.getFloatOr(0, 0), t)));
                r.add(rotation.get(1).copy());
                nbt.put("Rotation", r);
            }
            ListTag anchor = Nbt.list(wrapper, "blockPos", Tag.TAG_INT);
            // The anchor is an integer block position, so it goes through the grid transform
            // rather than the point transform.
            if (anchor.size() == 3) {
                GridPos a = t.apply(new GridPos(anchor.getIntOr(0, 0), anchor.getIntOr(1, 0), anchor.getIntOr(2, 0)));
                Port26.putAnchor(nbt, a.x(), a.y(), a.z());
            }
            writer.entity(world, nbt);
            outside(p, world);
            count(Warning.ENTITY_UNTRANSFORMED, p.id(), 1);
        } catch (LayoutSchematicWriter.LimitException fatal) {
            throw fatal;
        } catch (RuntimeException ignored) {
            count(Warning.ENTITY_DROPPED, p.id(), 1);
        }
    }

    /**
     * Counts an entity whose position lies outside its piece's box; the entity is still written.
     * The box holds block coordinates, so the upper edge gets +1: with max x 4, positions up to
     * 5.0 are inside.
     */
    private void outside(Piece p, Vec3 at) {
        GridPos[] b = box(p);
        if (at.x < b[0].x() || at.y < b[0].y() || at.z < b[0].z() || at.x > b[1].x() + 1 || at.y > b[1].y() + 1 || at.z > b[1].z() + 1) {
            count(Warning.ENTITY_OUTSIDE_PIECE, p.id(), 1);
        }
    }

    /**
     * Adds n to the existing sum for this warning and piece, or starts it at n.
     */
    private void count(Warning w, String id, int n) { counts.computeIfAbsent(w, k -> new LinkedHashMap<>()).merge(id, n, Integer::sum); }

    /**
     * Flattens the counts into an immutable snapshot, ordered by warning and then by the piece
     * first counted.
     */
    public List<Notice> notices() {
        ArrayList<Notice> out = new ArrayList<>();
        counts.forEach((w, byPiece) -> byPiece.forEach((id, n) -> out.add(new Notice(w, id, n))));
        return List.copyOf(out);
    }

    public boolean done() { return piece >= pieces.size(); }
    public LayoutOwners owners() { return writer.owners(); }
    /**
     * Only valid after the last piece is written; the origin given to the constructor is passed to
     * the writer.
     */
    public CompoundTag finish(CompoundTag generator) {
        if (!done()) throw new IllegalStateException("Composition incomplete");
        return writer.finish(origin, generator);
    }
}
