/*
 * Builds a new SchematicData with block substitutions and per-block data decisions applied. SKIP
 * removes a block type's cells. MANUAL turns its non-air cells into counted manual-block entries.
 * DEFAULTS allows saved data and properties that cannot be carried over to be dropped. When no
 * substitutions and no data choices are given, the original object itself is returned, and
 * MaterialService relies on that to avoid charging twice.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class Substitutions {
    private Substitutions() {
    }

    public static SchematicData apply(
        SchematicData original,
        Map<class_2960, class_2960> choices
    ) {
        // Converts a plain id-to-id map into options with no data choices.
        return apply(original, MaterialOptions.DEFAULT.decisions(choices, Map.of()));
    }

    public static SchematicData apply(
        SchematicData original,
        MaterialOptions options
    ) {
        var choices = options.substitutions();
        if (choices.isEmpty() && options.dataChoices().isEmpty()) {
            // Returned by identity, not copied.
            return original;
        }
        var replacements = new IdentityHashMap<class_2248, class_2248>();
        // Every id must exist in the block registry; one missing id throws before any cell is
        // processed.
        choices.forEach((from, to) -> {
            if (!class_7923.field_41175.method_10250(from) ||
                !class_7923.field_41175.method_10250(to)) {
                throw new IllegalArgumentException(
                    "Missing substitution block: " + from + " / " + to
                );
            }
            replacements.put(
                class_7923.field_41175.method_63535(from),
                class_7923.field_41175.method_63535(to)
            );
        });
        // Caches each converted state by identity, so each distinct state is converted only once.
        var states = new IdentityHashMap<class_2680, class_2680>();
        var cells = new SectionCells.Builder();
        // Seeded with the original's manual blocks by type; insertion order is kept for the output
        // list.
        var manual = new LinkedHashMap<class_2960, SchematicData.ManualBlock>();
        for (SchematicData.ManualBlock entry : original.manualBlocks()) {
            manual.put(entry.type(), entry);
        }
        for (SchematicData.Cell cell : original.cells()) {
            class_2960 id =
                class_7923.field_41175.method_10221(cell.state().method_26204());
            var decision = options.dataChoices().getOrDefault(
                id,
                MaterialOptions.DataChoice.PRESERVE
            );
            if (decision == MaterialOptions.DataChoice.SKIP) {
                continue;
            }
            // Air cells of a MANUAL type are not counted and fall through to be kept. Example:
            // three stone cells marked MANUAL become one entry with count 3 at the first cell's
            // position; addExact throws on overflow.
            if (decision == MaterialOptions.DataChoice.MANUAL &&
                !cell.state().method_26215()) {
                manual.compute(id, (key, old) -> new SchematicData.ManualBlock(
                    id,
                    old == null ? cell.position() : old.pos(),
                    old == null ? 1 : Math.addExact(old.count(), 1)
                ));
                continue;
            }
            boolean defaults = decision == MaterialOptions.DataChoice.DEFAULTS;
            class_2248 replacement = replacements.get(cell.state().method_26204());
            class_2680 state = cell.state();
            // A substitution to the same block leaves the state untouched.
            if (replacement != null &&
                replacement != state.method_26204()) {
                // Replacing a block that has saved data requires DEFAULTS, because that data is
                // dropped.
                if (SavedBlockData.hasData(cell) && !defaults) {
                    throw new IllegalArgumentException(
                        "Choose default settings before replacing a block with saved data"
                    );
                }
                state = states.computeIfAbsent(
                    state,
                    base -> replace(base, replacement, defaults)
                );
            }
            // Saved data is kept only when DEFAULTS is not chosen.
            cells.add(
                cell.position(),
                state,
                !defaults && SavedBlockData.hasData(cell) ?
                    cell.data() : null,
                false
            );
        }
        // Bounds, entities, data version and source are carried over unchanged.
        return new SchematicData(
            original.bounds(),
            cells.build(),
            original.entities(),
            original.dataVersion(),
            original.source(),
            List.copyOf(manual.values())
        );
    }

    public static class_2680 replace(
        class_2680 original,
        class_2248 replacement
    ) {
        return replace(original, replacement, false);
    }

    /**
     * Starts from the replacement's default state and copies each original property by name
     * through its string value. Without DEFAULTS, a property that is missing or cannot be parsed
     * throws; with DEFAULTS, it keeps the replacement's default.
     */
    private static class_2680 replace(
        class_2680 original,
        class_2248 replacement,
        boolean defaults
    ) {
        var result = replacement.method_9564();
        if (result.method_26215()) {
            throw new IllegalArgumentException(
                "Use explicit omission instead of an air substitution"
            );
        }
        for (class_2769<?> property : original.method_28501()) {
            var target = replacement.method_9595()
                .method_11663(property.method_11899());
            if (target == null) {
                if (defaults) {
                    continue;
                }
                throw new IllegalArgumentException(
                    "Replacement cannot preserve " + property.method_11899()
                );
            }
            try {
                result = copy(result, target, value(original, property));
            } catch (IllegalArgumentException ex) {
                if (!defaults) {
                    throw ex;
                }
            }
        }
        return result;
    }

    private static <T extends Comparable<T>> String value(
        class_2680 state,
        class_2769<T> property
    ) {
        // The property's string form is what lets a value move to a different property object of
        // the same name.
        return property.method_11901(state.method_11654(property));
    }

    private static <T extends Comparable<T>> class_2680 copy(
        class_2680 state,
        class_2769<T> property,
        String value
    ) {
        // Throws when the target property cannot parse the value, for example when its set of
        // allowed values differs.
        return state.method_11657(
            property,
            property.method_11900(value).orElseThrow(() ->
                new IllegalArgumentException(
                    "Replacement cannot preserve " + property.method_11899() +
                        "=" + value
                )
            )
        );
    }
}
