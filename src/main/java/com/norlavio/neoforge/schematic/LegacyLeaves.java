/*
 * Recomputes the distance property of leaves by breadth-first search. Every leaf next to one of
 * the listed log or wood blocks is seeded with distance 1, and each queued leaf passes distance
 * plus 1 to neighbouring leaves that have no value yet. changed serves as both the result and the
 * visited set, and only its entries go through withStates.
 */
package com.norlavio.neoforge.schematic;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Recomputes leaf distances by breadth-first search from leaves touching a legacy log or wood block. */
final class LegacyLeaves {
  private static final Set<Block> LOGS = Set.of(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG,
      Blocks.JUNGLE_LOG, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG, Blocks.OAK_WOOD, Blocks.SPRUCE_WOOD,
      Blocks.BIRCH_WOOD, Blocks.JUNGLE_WOOD, Blocks.ACACIA_WOOD, Blocks.DARK_OAK_WOOD);

  private LegacyLeaves() {}

  static SectionCells distances(SectionCells cells) {
    HashMap<BlockPos, BlockState> changed = new HashMap<>();
    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    for (SectionCells.Section section : cells.sections()) for (int index = 0; index < section.size(); index++) {
      SchematicData.Cell cell = section.cell(index);
      if (cell.state().getBlock() instanceof LeavesBlock)
        for (Direction direction : Direction.values()) {
          BlockState neighbour = cells.stateAt(cell.position().relative(direction));
          // The break keeps each leaf seeded once, even when several logs touch it.
          if (neighbour != null && LOGS.contains(neighbour.getBlock())) {
            changed.put(cell.position(), cell.state().setValue(LeavesBlock.DISTANCE, 1));
            queue.add(cell.position());
            break;
          }
        }
    }
    while (!queue.isEmpty()) {
      BlockPos pos = queue.removeFirst();
      int distance = changed.get(pos).getValue(LeavesBlock.DISTANCE) + 1;
      // Nothing spreads once the next value would reach 7, so assigned distances run from 1 to 6,
      // and leaves beyond that keep their existing state.
      if (distance >= 7) continue;
      for (Direction direction : Direction.values()) {
        BlockPos next = pos.relative(direction);
        // The queue is processed in order of distance, so the first value written is the shortest
        // path. A leaf two steps from a log through another leaf gets 2.
        if (changed.containsKey(next)) continue;
        BlockState state = cells.stateAt(next);
        if (state != null && state.getBlock() instanceof LeavesBlock) {
          changed.put(next, state.setValue(LeavesBlock.DISTANCE, distance));
          queue.addLast(next);
        }
      }
    }
    return cells.withStates(changed);
  }
}
