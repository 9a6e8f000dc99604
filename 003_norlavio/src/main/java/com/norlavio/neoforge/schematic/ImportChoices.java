/*
 * Holds the import settings kept under "NorlaVioImport" in a schematic root: a palette index (-1
 * in DEFAULT) and, for each block id, either a manual choice or a replacement id. read parses
 * schema 1 from that key and apply writes the same layout into a copy of a root. choose returns a
 * new instance with one block's choice replaced.
 */
package com.norlavio.neoforge.schematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

public record ImportChoices(int palette, Map<class_2960, Choice> blocks) {
    public static final String KEY = "NorlaVioImport";
    public static final ImportChoices DEFAULT = new ImportChoices(-1, Map.of());

    /**
     * The map is copied, so later changes to the caller's map do not reach this record; palette
     * must be -1 to 1023 and there can be at most 1024 entries.
     */
    public ImportChoices { blocks = Map.copyOf(blocks); if (palette < -1 || palette > 1023 || blocks.size() > 1024) throw new ImportException("invalid_palette"); }

    public static ImportChoices read(class_2487 root) {
        // With no saved settings the defaults are used.
        if (!root.method_10545(KEY)) return DEFAULT;
        class_2487 n = ImportSupport.compound(root, KEY);
        if (n.method_10550("Schema") != 1) throw new ImportException("malformed", "import choices schema");
        HashMap<class_2960, Choice> blocks = new HashMap<>();
        class_2487 choices = ImportSupport.compound(n, "Blocks");
        // The entry count is checked before any entry is parsed.
        if (choices.method_10546() > 1024) throw new ImportException("invalid_palette");
        for (String key : choices.method_10541()) {
            class_2487 value = ImportSupport.compound(choices, key);
            // A manual entry ignores any "Replacement"; the other entries take their replacement
            // from it.
            boolean manual = value.method_10577("Manual");
            blocks.put(new class_2960(key), new Choice(manual ? null : new class_2960(value.method_10558("Replacement")), manual));
        }
        return new ImportChoices(n.method_10550("Palette"), blocks);
    }

    public class_2487 apply(class_2487 source) {
        class_2487 root = source.method_10553(), n = new class_2487();
        n.method_10569("Schema", 1);
        n.method_10569("Palette", palette);
        class_2487 choices = new class_2487();
        blocks.forEach((key, choice) -> {
            class_2487 value = new class_2487();
            value.method_10556("Manual", choice.manual);
            // Only non-manual choices get "Replacement", matching what read expects.
            if (!choice.manual) value.method_10582("Replacement", choice.replacement.toString());
            choices.method_10566(key.toString(), value);
        });
        n.method_10566("Blocks", choices);
        root.method_10566(KEY, n);
        return root;
    }

    /**
     * Leaves this instance unchanged; a choice already set for from is overwritten.
     */
    public ImportChoices choose(class_2960 from, Choice choice) {
        HashMap<class_2960, Choice> next = new HashMap<>(blocks);
        next.put(from, choice);
        return new ImportChoices(palette, next);
    }

    public record Choice(class_2960 replacement, boolean manual) {
        /**
         * A manual choice may still carry a replacement, but apply does not write it.
         */
        public Choice { if (!manual && replacement == null) throw new IllegalArgumentException("Missing replacement"); }
    }
}
