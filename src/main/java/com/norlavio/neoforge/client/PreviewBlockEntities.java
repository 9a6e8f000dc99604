/*
 * Builds block entities for preview positions from a schematic's saved block data and caches them,
 * tied to a preview level rather than a real world. get first checks an access-ordered cache; on a
 * miss it resolves the source cell through the view, selects and prepares its saved tag, creates a
 * fresh entity and loads the tag into it. The cache is bounded by an estimated byte budget and an
 * entry count and evicts the least recently used entries first. Positions that threw are
 * remembered and return null from then on, and require turns a null into an exception.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class PreviewBlockEntities {
    private static final long BUDGET = 16_777_216L; // 16 MiB

    private final SchematicBlockView view;
    private final SchematicData data;
    private final PlacementTransform orientation;
    private final PreviewEntityLevel level;
    private final boolean contents;
    /**
     * Access order puts the least recently read entry first, which is where eviction starts.
     */
    private final LinkedHashMap<BlockPos, Entry> cache = new LinkedHashMap<>(16, 0.75F, true);
    private final Map<BlockPos, RuntimeException> failures = new LinkedHashMap<>();
    /**
     * Positions currently being built; a nested get for the same position returns null instead of
     * recursing.
     */
    private final Set<BlockPos> loading = new HashSet<>();
    private long bytes;

    PreviewBlockEntities(
        final SchematicBlockView view,
        final SchematicData data,
        final PlacementTransform orientation,
        final PreviewEntityLevel level,
        final boolean contents
    ) {
        this.view = view;
        this.data = data;
        this.orientation = orientation;
        this.level = level;
        this.contents = contents;
    }

    BlockEntity get(final BlockPos position) {
        // An immutable copy is used as the key so a mutable position cannot change after
        // insertion.
        final BlockPos key = position.immutable();
        final Entry ready = this.cache.get(key);
        if (ready != null) return ready.entity();
        if (this.failures.containsKey(key) || !this.loading.add(key)) return null;
        try {
            final SchematicData.Cell cell = this.view.sourceCell(position);
            // Positions without a cell, or whose state has no block entity, are not recorded as
            // failures, so they are checked again on every call.
            if (cell == null || !cell.state().hasBlockEntity()) return null;
            final BlockState state = this.view.state(cell.state());
            final CompoundTag selected = SavedBlockData.select(
                cell, this.data.dataVersion(), this.orientation, this.contents, this.level.registryAccess()
            );
            final CompoundTag prepared = SavedBlockData.prepare(state, position, selected, this.level.registryAccess());
            // A fresh block entity is created and filled from the saved data.
            final BlockEntity entity = SavedBlockData.fresh(state, position);
            // Estimates four times the tag size with a 16384-byte floor: a 10000-byte tag counts
            // as 40000, and a 2000-byte tag as 16384.
            final long size = Math.max(16_384L, prepared == null ? 0L : prepared.sizeInBytes() * 4L);
            // Cached before loading; if loading throws, the catch block removes the entry and
            // subtracts its size again.
            this.cache.put(key, new Entry(entity, size));
            this.bytes += size;
            entity.setLevel(this.level);
            if (prepared != null) {
                entity.loadWithComponents(Port26.input(prepared.copy(), this.level.registryAccess()));
            }
            final Iterator<Map.Entry<BlockPos, Entry>> iterator =
                this.cache.entrySet().iterator();
            // Evicts from the oldest end while over 16 MiB or over 512 entries, but always keeps
            // one entry; the new entry is last in order, so it survives. A 513th entry evicts
            // exactly one old entry when the budget is not exceeded.
            while ((this.bytes > BUDGET || this.cache.size() > 512)
                && this.cache.size() > 1 && iterator.hasNext()) {
                final Map.Entry<BlockPos, Entry> old = iterator.next();
                this.bytes -= old.getValue().bytes();
                iterator.remove();
            }
            return entity;
        } catch (final RuntimeException failure) {
            final Entry entry = this.cache.remove(key);
            if (entry != null) this.bytes -= entry.bytes();
            // At most 512 failures are remembered; beyond that, failing positions are retried on
            // later calls.
            if (this.failures.size() < 512) this.failures.put(key, failure);
            return null;
        } finally {
            this.loading.remove(key);
        }
    }

    BlockEntity require(final BlockPos position) {
        final BlockEntity result = this.get(position);
        if (result == null) {
            // Rethrows the recorded failure when there is one; a position with no block entity,
            // one whose failure was not recorded, or one already being built gets an
            // IllegalArgumentException.
            throw this.failures.getOrDefault(position,
                new IllegalArgumentException("No detached block entity"));
        }
        return result;
    }

    private record Entry(BlockEntity entity, long bytes) {}
}
