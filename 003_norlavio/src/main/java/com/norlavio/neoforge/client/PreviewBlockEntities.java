/*
 * Builds a block entity for a schematic position on demand, from the saved block data, and
 * attaches it to a preview level. Results are cached in least-recently-used order under an
 * estimated byte budget and a 512-entry cap. Failures are kept per position so a broken entry is
 * not rebuilt on every request. A set of positions being built makes nested requests for the same
 * position return without re-entering the build.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2586;

final class PreviewBlockEntities {
    // Estimated byte budget for cached detached block entities.
    private static final long BUDGET = 16_777_216L;
    private final SchematicBlockView view;
    private final SchematicData data;
    private final PlacementTransform orientation;
    private final PreviewEntityLevel level;
    private final boolean contents;
    private record Entry(class_2586 entity, long bytes) {}
    /**
     * Access order means iteration starts at the least recently used entry, and every hit in `get`
     * refreshes an entry's place.
     */
    private final LinkedHashMap<class_2338, Entry> cache = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Holds at most 512 failures and is never cleared, so a failed position stays null for this
     * instance's life.
     */
    private final Map<class_2338, RuntimeException> failures = new LinkedHashMap<>();
    private final Set<class_2338> loading = new HashSet<>();
    private long bytes;

    PreviewBlockEntities(
            SchematicBlockView view,
            SchematicData data,
            PlacementTransform orientation,
            PreviewEntityLevel level,
            boolean contents) {
        this.view = view;
        this.data = data;
        this.orientation = orientation;
        this.level = level;
        this.contents = contents;
    }

    /** Returns null for recursive requests instead of re-entering cache mutation. */
    class_2586 get(class_2338 position) {
        // An immutable copy is used as the key, so a mutable position passed in cannot change the
        // key later.
        var pos = position.method_10062();
        var ready = cache.get(pos);
        if (ready != null) return ready.entity();
        // `add` returns false when this position is already being built, which is how nested
        // requests are stopped.
        if (failures.containsKey(pos) || !loading.add(pos)) return null;
        try {
            var cell = view.sourceCell(pos);
            if (cell == null || !cell.state().method_31709()) return null;
            var state = view.state(cell.state());
            var raw = SavedBlockData.select(cell, data.dataVersion(), orientation, contents);
            var detached = SavedBlockData.prepare(
                    state, position, raw, level.method_30349());
            // The entity goes into the cache before its data is loaded. A lookup of this same
            // position during the load therefore finds it in the cache.
            var entity = SavedBlockData.fresh(state, position);
            // Estimated footprint: four times the serialized size, at least 16 KiB.
            var size = Math.max(16_384L, detached == null ? 0L : detached.method_47988() * 4L);
            cache.put(pos, new Entry(entity, size));
            bytes += size;
            entity.method_31662(level);
            // A copy is loaded so the prepared tag is not changed by the entity.
            if (detached != null) entity.method_11014(detached.method_10553());
            // Evict least recently used entries until back within the limits.
            var eldest = cache.entrySet().iterator();
            // The newest entry is last in access order and `size() > 1` stops the loop, so the
            // entity just built is never evicted: adding a 513th entry removes exactly the oldest
            // one.
            while ((bytes > BUDGET || cache.size() > 512) && cache.size() > 1 && eldest.hasNext()) {
                var old = eldest.next();
                bytes -= old.getValue().bytes();
                eldest.remove();
            }
            return entity;
        } catch (RuntimeException failure) {
            // Undoes a partial insert and its byte count before recording the failure.
            var evicted = cache.remove(pos);
            if (evicted != null) bytes -= evicted.bytes();
            if (failures.size() < 512) failures.put(pos, failure);
            return null;
        } finally {
            loading.remove(pos);
        }
    }

    /**
     * Unlike `get`, this throws: either the stored failure for the position or a generic
     * `IllegalArgumentException`.
     */
    class_2586 require(class_2338 position) {
        var result = get(position);
        if (result == null) {
            throw failures.getOrDefault(
                    position, new IllegalArgumentException("No detached block entity"));
        }
        return result;
    }
}
