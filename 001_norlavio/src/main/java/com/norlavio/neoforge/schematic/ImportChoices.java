/*
 * Holds per-block replacement choices for importing a source palette and stores them in a tag
 * under NorlaVioImport. read parses that compound (schema 1) into an immutable record, apply
 * writes the record into a copy of a tag, and choose returns a new record with one entry added or
 * replaced. Each path goes through the compact constructor, which bounds the palette index and the
 * entry count.
 */
package com.norlavio.neoforge.schematic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Complete, explicit translation choices for a source reference palette.
 *
 * Keys are decoded source references, never version-registry raw ids.
 */
public record ImportChoices(int palette, Map<class_2960, Choice> blocks) {
  public static final String KEY = "NorlaVioImport";
  /**
   * Palette -1 with no choices; read returns it when the key is absent.
   */
  public static final ImportChoices DEFAULT = new ImportChoices(-1, Map.of());

  public record Choice(class_2960 replacement, boolean manual) {
    /**
     * Automatic choices need a replacement, while manual ones may carry null.
     */
    public Choice {
      // Manual choices deliberately carry no invented replacement id.
      if (!manual && replacement == null) throw new IllegalArgumentException("Missing replacement");
    }
  }

  public ImportChoices {
    // Copied first, so later changes to the caller's map do not reach the record and the size
    // check sees the final entries.
    blocks = Map.copyOf(blocks);
    // Palette must be -1 to 1023, with at most 1024 entries.
    if (palette < -1 || palette > 1023 || blocks.size() > 1_024) {
      throw new ImportException("invalid_palette");
    }
  }

  public static ImportChoices read(class_2487 root) {
    if (!root.method_10545(KEY)) return DEFAULT;
    class_2487 stored = ImportSupport.compound(root, KEY);
    if (stored.method_68083("Schema", 0) != 1) {
      throw new ImportException("malformed", "import choices schema");
    }
    Map<class_2960, Choice> map = new HashMap<>();
    class_2487 blocks = ImportSupport.compound(stored, "Blocks");
    // Checked before parsing any entry, so an oversized stored compound fails early.
    if (blocks.method_10546() > 1_024) throw new ImportException("invalid_palette");
    for (String key : blocks.method_10541()) {
      class_2487 choice = ImportSupport.compound(blocks, key);
      boolean manual = choice.method_68566("Manual", false);
      map.put(class_2960.method_60654(key), new Choice(
          manual ? null : class_2960.method_60654(
              choice.method_68564("Replacement", "")), manual));
    }
    // A missing Palette reads as 0, not as DEFAULT's -1.
    return new ImportChoices(stored.method_68083("Palette", 0), map);
  }

  /** Returns a copy of the tag with these choices stored in it. */
  public class_2487 apply(class_2487 source) {
    class_2487 copy = source.method_10553();
    class_2487 stored = new class_2487();
    stored.method_10569("Schema", 1);
    stored.method_10569("Palette", palette);
    class_2487 blockList = new class_2487();
    blocks.forEach((key, choice) -> {
      class_2487 value = new class_2487();
      value.method_10556("Manual", choice.manual());
      // Manual entries store only the flag, matching read, which ignores Replacement when Manual
      // is true.
      if (!choice.manual()) value.method_10582("Replacement", choice.replacement().toString());
      blockList.method_10566(key.toString(), value);
    });
    stored.method_10566("Blocks", blockList);
    copy.method_10566(KEY, stored);
    return copy;
  }

  public ImportChoices choose(class_2960 from, Choice choice) {
    // The new record is checked again, so adding a 1025th distinct key throws.
    Map<class_2960, Choice> copy = new HashMap<>(blocks);
    copy.put(from, choice);
    return new ImportChoices(palette, copy);
  }
}
