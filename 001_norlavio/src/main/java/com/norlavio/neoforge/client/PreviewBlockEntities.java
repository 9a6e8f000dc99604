/*
 * Builds block entities for schematic cells on demand, for preview rendering, and caches them
 * under a byte and count limit. get reads the source cell through the block view, selects and
 * prepares its saved data for the orientation, creates a fresh entity, attaches it to the preview
 * level, and loads the prepared data into it. The cache evicts least recently used entries,
 * failures are remembered per position, and a loading set makes reentrant requests for a position
 * still being built return null. require turns a missing result into the stored exception.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

/** Bounded, cycle-breaking client block-entity materialization. */
final class PreviewBlockEntities {
  /**
   * Estimated byte budget for cached entities: 16 MiB.
   */
  private static final long BUDGET = 16L * 1024L * 1024L;
  private final SchematicBlockView view;
  private final SchematicData data;
  private final PlacementTransform orientation;
  private final PreviewEntityLevel level;
  private final boolean contents;

  private record Entry(class_2586 entity, long bytes) {}

  /**
   * Access-ordered, so iteration starts with the least recently used entry, which eviction relies
   * on.
   */
  private final LinkedHashMap<class_2338, Entry>
      cache = new LinkedHashMap<>(16, .75F, true);
  /**
   * Failures are recorded per position so that a broken cell is not rebuilt on every request; at
   * most 512 are kept.
   */
  private final Map<class_2338, RuntimeException> failures =
      new LinkedHashMap<>();
  private final Set<class_2338> loading = new HashSet<>();
  /**
   * Running total of the size estimates of cached entries.
   */
  private long bytes;

  PreviewBlockEntities(SchematicBlockView view,
      SchematicData data,
      PlacementTransform orientation, PreviewEntityLevel level,
      boolean contents) {
    this.view = view;
    this.data = data;
    this.orientation = orientation;
    this.level = level;
    this.contents = contents;
  }

  class_2586 get(class_2338 pos) {
    // Positions are copied with method_10062 before use as keys so that a caller's later changes
    // to pos cannot alter a stored key.
    class_2338 key = pos.method_10062();
    Entry hit = cache.get(key);
    if (hit != null) return hit.entity();
    // Positions that failed or are currently being built are skipped to break cycles.
    if (failures.containsKey(key) || !loading.add(key)) return null;
    try {
      SchematicData.Cell cell = view.sourceCell(pos);
      // Cells that are empty, or whose state has no block entity, produce null and are not cached
      // or recorded as failures.
      if (cell == null || !cell.state().method_31709()) return null;
      class_2680 state = view.state(cell.state());
      class_2487 selected = SavedBlockData.select(
          cell, data.dataVersion(), orientation, contents,
          level.method_30349());
      class_2487 prepared =
          SavedBlockData.prepare(state, pos, selected, level.method_30349());
      class_2586 entity =
          SavedBlockData.fresh(state, pos);
      // The size estimate is four times the prepared data's method_47988 value, with a floor of
      // 16,384: 10,000 gives 40,000, and no data gives 16,384.
      long size = Math.max(16_384, prepared == null ? 0 : prepared.method_47988() * 4L);
      // The entity is cached before it is attached and loaded, so that reentrant lookups during
      // that work get it from the cache.
      cache.put(key, new Entry(entity, size));
      bytes += size;
      entity.method_31662(level);
      if (prepared != null)
        entity.method_58690(
            Port26.input(prepared.method_10553(), level.method_30349()));
      // Evict least recently used entries while over the byte or count limit.
      var it = cache.entrySet().iterator();
      // The new entry is the most recently used and is iterated last, so older entries go first
      // and at least one entry always stays.
      while ((bytes > BUDGET || cache.size() > 512) && cache.size() > 1 && it.hasNext()) {
        var old = it.next();
        bytes -= old.getValue().bytes();
        it.remove();
      }
      return entity;
    } catch (RuntimeException error) {
      // Undoes the partial cache entry and its bytes so that the totals match the cache.
      Entry stale = cache.remove(key);
      if (stale != null) bytes -= stale.bytes();
      if (failures.size() < 512) failures.put(key, error);
      return null;
    } finally {
      loading.remove(key);
    }
  }

  /**
   * Same lookup as get, but throws: the recorded failure if there is one, otherwise an
   * IllegalArgumentException.
   */
  class_2586 require(class_2338 pos) {
    class_2586 entity = get(pos);
    if (entity == null)
      throw failures.getOrDefault(
          pos, new IllegalArgumentException("No detached block entity"));
    return entity;
  }
}
