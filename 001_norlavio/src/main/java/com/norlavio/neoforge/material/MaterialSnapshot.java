/*
 * Holds the finished inspection result: per-item rows, source positions, problem positions,
 * counters and manual mob entries. MaterialService splits the lists into pages and sends the
 * counters with each page. All lists are copied on construction, so a snapshot cannot be changed
 * afterward.
 */
package com.norlavio.neoforge.material;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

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
    /**
     * Defaults the manual mob list to empty.
     */
    public MaterialSnapshot(
        List<Row> rows,
        List<Source> sources,
        List<Problem> problems,
        long operations,
        long matched,
        long obstructions,
        long unresolved,
        boolean unavailable
    ) {
        this(rows, sources, problems, operations, matched, obstructions,
            unresolved, unavailable, List.of());
    }
    /**
     * List.copyOf throws on a null list or a null element.
     */
    public MaterialSnapshot {
        rows = List.copyOf(rows);
        sources = List.copyOf(sources);
        problems = List.copyOf(problems);
        manualMobs = List.copyOf(manualMobs);
    }

    public record Row(ItemKey key, long needed, long available, long fulfilled, long missing) {
        /**
         * Resolves a registry id to its item and stores it as a plain ItemKey; item() returns the
         * key's id.
         */
        public Row(class_2960 item, long needed, long available, long fulfilled, long missing) {
            this(ItemKey.plain((class_1792) class_7923.field_41178.method_63535(item)),
                needed, available, fulfilled, missing);
        }

        public class_2960 item() {
            return key.id();
        }
    }

    public record Source(class_2338 pos, class_2960 block, boolean included, String reason) {
        public Source {
            // Each position is stored after passing through method_10062.
            pos = pos.method_10062();
        }
    }

    public record Problem(class_2338 pos, String reason) {
        public Problem {
            pos = pos.method_10062();
        }
    }
}
