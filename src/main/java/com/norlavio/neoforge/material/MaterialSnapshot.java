/*
 * Immutable result of a material inspection, which the material service splits into pages for the
 * player.
 */
package com.norlavio.neoforge.material;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public record MaterialSnapshot(
    List<Row> rows,
    List<Source> sources,
    List<Problem> problems,
    long operations,
    long matched,
    long obstructions,
    long unresolved,
    boolean unavailable,
    List<EntityCosts.Manual> manualMobs
) {
  public MaterialSnapshot(List<Row> rows, List<Source> sources, List<Problem> problems, long operations, long matched,
      long obstructions, long unresolved, boolean unavailable) {
    // Shorter form without manual mob costs, which defaults them to an empty list.
    this(rows, sources, problems, operations, matched, obstructions, unresolved, unavailable, List.of());
  }

  /**
   * Copies each list so later changes by the caller cannot alter the snapshot, and paged subList
   * views over these lists stay stable.
   */
  public MaterialSnapshot { rows = List.copyOf(rows); sources = List.copyOf(sources); problems = List.copyOf(problems); manualMobs = List.copyOf(manualMobs); }

  public record Row(ItemKey key, long needed, long available, long fulfilled, long missing) {
    /**
     * Looks the item up in the registry and wraps it as a plain key; item() reads the id back from
     * that key.
     */
    public Row(Identifier item, long needed, long available, long fulfilled, long missing) {
      this(ItemKey.plain(BuiltInRegistries.ITEM.getValue(item)), needed, available, fulfilled, missing);
    }

    public Identifier item() { return key.id(); }
  }

  public record Source(BlockPos pos, Identifier block, boolean included, String reason) {
    /**
     * Stores an immutable position so that a mutable BlockPos reused by the caller cannot change
     * the record.
     */
    public Source { pos = pos.immutable(); }
  }

  public record Problem(BlockPos pos, String reason) {
    public Problem { pos = pos.immutable(); }
  }
}
