/*
 * Builds replacement states for leaf blocks in a set of section cells. The first pass scans every
 * cell and seeds each leaf that has a LOGS block on any side. The second pass spreads from those
 * seeds through adjacent leaves. Only positions reached by the walk are handed to withStates as
 * changes.
 */
package com.norlavio.neoforge.schematic;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

final class LegacyLeaves {
    private static final Set<class_2248> LOGS = Set.of(
            class_2246.field_10431,
            class_2246.field_10037,
            class_2246.field_10511,
            class_2246.field_10306,
            class_2246.field_10533,
            class_2246.field_10010,
            class_2246.field_10126,
            class_2246.field_10155,
            class_2246.field_10307,
            class_2246.field_10303,
            class_2246.field_9999,
            class_2246.field_10178
    );

    private LegacyLeaves() {}

    // Recomputes leaf distances by a breadth-first walk outward from leaves touching a log.
    static SectionCells distances(SectionCells cells) {
        HashMap<class_2338, class_2680> changed = new HashMap<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        for (SectionCells.Section section : cells.sections()) {
            for (int i = 0; i < section.size(); i++) {
                SchematicData.Cell cell = section.cell(i);
                if (!(cell.state().method_26204() instanceof class_2397)) continue;
                for (class_2350 direction : class_2350.values()) {
                    class_2680 neighbour = cells.stateAt(cell.position().method_10093(direction));
                    if (neighbour != null && LOGS.contains(neighbour.method_26204())) {
                        // The break keeps each leaf seeded once, even when several of its sides
                        // touch a log.
                        changed.put(cell.position(), cell.state().method_11657((class_2769<Integer>) class_2397.field_11199, 1));
                        queue.add(cell.position());
                        break;
                    }
                }
            }
        }

        while (!queue.isEmpty()) {
            class_2338 pos = queue.removeFirst();
            // The distance comes from the stored state of the dequeued leaf: a leaf at 6 gives 7
            // and stops, so the assigned values run from 1 to 6.
            int distance = changed.get(pos).method_11654((class_2769<Integer>) class_2397.field_11199) + 1;
            if (distance >= 7) continue;
            for (class_2350 direction : class_2350.values()) {
                class_2338 next = pos.method_10093(direction);
                // Breadth-first order means a leaf is first reached along a shortest path, so
                // positions already in changed are skipped.
                if (changed.containsKey(next)) continue;
                class_2680 state = cells.stateAt(next);
                // stateAt may return null; null and non-leaf neighbours end the walk in that
                // direction.
                if (!(state != null && state.method_26204() instanceof class_2397)) continue;
                changed.put(next, state.method_11657((class_2769<Integer>) class_2397.field_11199, distance));
                queue.addLast(next);
            }
        }
        // Leaves the walk never reached are absent from changed.
        return cells.withStates(changed);
    }
}
