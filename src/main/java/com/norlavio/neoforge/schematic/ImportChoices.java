/*
 * Holds a palette index and per-source-block replacement decisions, stored in a "NorlaVioImport"
 * compound in a schematic's root tag. `read` returns DEFAULT when the key is absent and rejects
 * any schema other than 1. `apply` writes the same layout into a copy of the root. The map is
 * copied into an immutable one, so `choose` returns a new instance.
 */
package com.norlavio.neoforge.schematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** Persistent source-id to resolved-block choices stored directly in a library schematic. */
public record ImportChoices(int palette, Map<Identifier, Choice> blocks) {
    public static final String KEY = "NorlaVioImport";
    public static final ImportChoices DEFAULT = new ImportChoices(-1, Map.of());

    /** A choice either names a replacement or is marked manual. */
    public record Choice(Identifier replacement, boolean manual) {
        /**
         * Only a manual choice may leave replacement null.
         */
        public Choice {
            if (!manual && replacement == null) {
                throw new IllegalArgumentException("Missing replacement");
            }
        }
    }

    /**
     * Palette must lie in -1..1023, and at most 1024 block choices are allowed. Map.copyOf also
     * rejects null keys or values.
     */
    public ImportChoices {
        blocks = Map.copyOf(blocks);
        if (palette < -1 || palette > 1023
                || blocks.size() > 1024) {
            throw new ImportException("invalid_palette");
        }
    }

    public static ImportChoices read(CompoundTag root) {
        if (!root.contains(KEY)) return DEFAULT;
        CompoundTag n = ImportSupport.compound(root, KEY);
        // A missing Schema reads as 0 and fails; a missing Palette below reads as 0, not DEFAULT's
        // -1.
        if (n.getIntOr("Schema", 0) != 1) throw new ImportException("malformed", "import choices schema");
        HashMap<Identifier, Choice> blocks = new HashMap<>();
        CompoundTag choices = ImportSupport.compound(n, "Blocks");
        if (choices.size() > 1024) {
            throw new ImportException("invalid_palette");
        }
        for (String key : choices.keySet()) {
            CompoundTag value = ImportSupport.compound(choices, key);
            boolean manual = value.getBooleanOr("Manual", false);
            blocks.put(Identifier.parse(key), new Choice(manual ? null
                    : Identifier.parse(value.getStringOr("Replacement", "")), manual));
        }
        return new ImportChoices(n.getIntOr("Palette", 0), blocks);
    }


    /**
     * Replacement is written only for non-manual choices, the same shape `read` expects.
     */
    public CompoundTag apply(CompoundTag source) {
        CompoundTag root = source.copy();
        CompoundTag n = new CompoundTag();
        n.putInt("Schema", 1); n.putInt("Palette", palette);
        CompoundTag choices = new CompoundTag();
        blocks.forEach((key, choice) -> { CompoundTag value = new CompoundTag(); value.putBoolean("Manual", choice.manual());
            if (!choice.manual()) value.putString("Replacement", choice.replacement().toString());
            choices.put(key.toString(), value); });
        n.put("Blocks", choices); root.put(KEY, n); return root;
    }


    /** Persists one block choice while retaining every other explicit decision. */
    public ImportChoices choose(Identifier from, Choice choice) {
        HashMap<Identifier, Choice> next = new HashMap<>(blocks);
        next.put(from, choice);
        return new ImportChoices(palette, next);
    }
}
