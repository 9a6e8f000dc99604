/*
 * Turns a structure root tag into SchematicData after checking every field against limits. It
 * validates the raw root, confirms that the detected format is VANILLA, and reads the data
 * version, the size and the chosen palette. It then feeds each block entry and each kept entity
 * into an ImportSupport.Builder, whose finish call produces the result. readState and setProperty
 * separately turn a palette entry's Name and Properties into a block state, failing on any unknown
 * block, key or value. Every rejection is an ImportException carrying a short code and, for some,
 * the offending value.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_155;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class VanillaStructureReader {
   /**
    * Both constants equal Integer.MAX_VALUE, the same ceiling read reports in its cell_limit
    * error.
    */
   public static final int MAX_VOLUME = 2_147_483_647;
   public static final int MAX_CELLS = 2147483647;

   public SchematicData read(class_2487 root) {
      // Raw validation against the VANILLA rules runs before detect, so its failures take
      // precedence over the reader_pending error below.
      RawDataBounds.validate(root, SchematicFormat.VANILLA);
      SchematicFormat format = SchematicFormat.detect(root);
      if (format != SchematicFormat.VANILLA) {
         throw new ImportException("reader_pending", format.name());
      } else {
         // A DataVersion that passes method_10545 but fails the type-3 check is rejected outright;
         // one that is simply absent becomes -1 on the next line.
         if (root.method_10545("DataVersion") && !root.method_10573("DataVersion", 3)) {
            throw new ImportException("invalid_version");
         } else {
            int version = root.method_10573("DataVersion", 3) ? root.method_10550("DataVersion") : -1;
            // The version is compared against the value class_155.method_16673() reports; the -1
            // used for a missing key is also checked here.
            if (version > class_155.method_16673().method_37912().method_38494()) {
               throw new ImportException("future_version", version);
            } else {
               class_2499 size = root.method_10554("size", 3);
               if (size.size() != 3) {
                  throw new ImportException("invalid_size");
               } else {
                  int sx = size.method_10600(0);
                  int sy = size.method_10600(1);
                  int sz = size.method_10600(2);
                  // Each axis must lie in 1..30,000,000; for example, size [4, 0, 2] fails on the
                  // zero and ends in the invalid_size branch at the bottom.
                  if (sx > 0 && sy > 0 && sz > 0 && sx <= 30_000_000 && sy <= 30_000_000 && sz <= 30_000_000) {
                     class_2499 paletteTag = root.method_10554("palette", 10);
                     // When a palettes list exists, the variant picked through
                     // SchematicReaders.choices() replaces palette; a negative choice aborts with
                     // multiple_palettes and the variant count, and an index past the end is
                     // invalid_palette.
                     if (root.method_10545("palettes")) {
                        class_2499 variants = ImportSupport.list(root, "palettes", 9, true);
                        if (variants.size() > 1024) {
                           throw new ImportException("invalid_palette");
                        }

                        int selected = SchematicReaders.choices().palette();
                        if (selected < 0) {
                           throw new ImportException("multiple_palettes", variants.size());
                        }

                        if (selected >= variants.size()) {
                           throw new ImportException("invalid_palette");
                        }

                        paletteTag = (class_2499)variants.method_10534(selected);
                        // An empty chosen variant passes this element-type check but is then
                        // rejected by the isEmpty test that follows.
                        if (!paletteTag.isEmpty() && paletteTag.method_10601() != 10) {
                           throw new ImportException("invalid_palette");
                        }
                     }

                     if (!paletteTag.isEmpty() && paletteTag.size() <= Integer.MAX_VALUE) {
                        // Entries are resolved once, in list order, so a block's state index maps
                        // straight to palette.get(index).
                        List<ImportSupport.ResolvedState> palette = new ArrayList<>(paletteTag.size());

                        for (class_2520 entry : paletteTag) {
                           palette.add(ImportSupport.resolved((class_2487)entry, version));
                        }

                        class_2499 blocks = root.method_10554("blocks", 10);
                        // An empty blocks list is reported as cell_limit rather than as a separate
                        // empty-input error.
                        if (blocks.isEmpty() || !(blocks.size() <= Integer.MAX_VALUE)) {
                           throw new ImportException("cell_limit", Integer.MAX_VALUE);
                        }

                        ImportSupport.Builder cells = new ImportSupport.Builder();
                        // The bounds span from the origin to size minus one on each axis; for
                        // example, size [3, 2, 5] gives (0,0,0)..(2,1,4), the same box the
                        // per-cell range check enforces.
                        cells.sparseBounds(new GridBounds(new GridPos(0, 0, 0), new GridPos(sx - 1, sy - 1, sz - 1)));

                        for (class_2520 entry : blocks) {
                           class_2487 tag = (class_2487)entry;
                           class_2499 pos = tag.method_10554("pos", 3);
                           if (pos.size() != 3 || !tag.method_10573("state", 3)) {
                              throw new ImportException("invalid_cell");
                           }

                           int x = pos.method_10600(0);
                           int y = pos.method_10600(1);
                           int z = pos.method_10600(2);
                           int index = tag.method_10550("state");
                           // A single out-of-box coordinate or missing palette index aborts the
                           // whole import instead of skipping the cell.
                           if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz || index < 0 || index >= palette.size()) {
                              throw new ImportException("invalid_cell");
                           }

                           class_2338 position = new class_2338(x, y, z);
                           // An nbt key is optional, but if present it must pass the type-10
                           // check; absent data is still passed on via method_10562.
                           if (tag.method_10545("nbt") && !tag.method_10573("nbt", 10)) {
                              throw new ImportException("invalid_cell");
                           }

                           cells.cell(position, palette.get(index), tag.method_10562("nbt"), false);
                        }

                        class_2499 entityTag = root.method_10554("entities", 10);
                        // At most 4096 entities; an entities key, if present, must pass the type-9
                        // check and either be empty or hold type-10 elements, otherwise the result
                        // is entity_limit.
                        if (entityTag.size() <= 4096 && (!root.method_10545("entities") || root.method_10573("entities", 9) && (((class_2499)root.method_10580("entities")).method_10601() == 10 || ((class_2499)root.method_10580("entities")).isEmpty()))) {
                           List<class_2487> entities = new ArrayList<>();

                           for (class_2520 raw : entityTag) {
                              class_2487 wrapper = (class_2487)raw;
                              // A wrapper is dropped only when its nbt passes the type-10 check
                              // and method_33133 holds for it; all other wrappers are copied with
                              // method_10553 and kept.
                              if (!wrapper.method_10573("nbt", 10) || !wrapper.method_10562("nbt").method_33133()) {
                                 entities.add(wrapper.method_10553());
                              }
                           }

                           for (class_2487 entity : entities) {
                              cells.entity(entity);
                           }

                           // finish receives the root and version along with the accumulated cells
                           // and entities.
                           return cells.finish(root, version);
                        } else {
                           throw new ImportException("entity_limit");
                        }
                     } else {
                        throw new ImportException("invalid_palette");
                     }
                  } else {
                     throw new ImportException("invalid_size");
                  }
               }
            }
         }
      }
   }

   public static class_2680 readState(class_2487 tag) {
      String name = tag.method_10558("Name");
      // A null id from method_12829 and an id absent from class_7923.field_41175 both end in
      // unknown_block.
      class_2960 id = class_2960.method_12829(name);
      if (id != null && class_7923.field_41175.method_10250(id)) {
         class_2248 block = (class_2248)class_7923.field_41175.method_10223(id);
         class_2680 state = block.method_9564();
         if (tag.method_10545("Properties") && !tag.method_10573("Properties", 10)) {
            throw new ImportException("invalid_palette");
         } else {
            class_2487 properties = tag.method_10562("Properties");

            // Starting from the block's method_9564 state, each key is applied in turn, so each
            // later key builds on the state left by the earlier ones; a key the block lacks, or a
            // value failing the type-8 check, is unknown_property.
            for (String key : properties.method_10541()) {
               class_2769<?> property = block.method_9595().method_11663(key);
               if (property == null || !properties.method_10573(key, 8)) {
                  throw new ImportException("unknown_property", name, key);
               }

               state = setProperty(state, property, properties.method_10558(key), name);
            }

            return state;
         }
      } else {
         throw new ImportException("unknown_block", name);
      }
   }

   /**
    * The type parameter ties the parsed value to its property so method_11657 accepts it; text the
    * property cannot parse becomes invalid_property with the block name, property name and raw
    * value.
    */
   private static <T extends Comparable<T>> class_2680 setProperty(class_2680 state, class_2769<T> property, String value, String name) {
      T parsed = property.method_11900(value).orElseThrow(() -> new ImportException("invalid_property", name, property.method_11899(), value));
      return state.method_11657(property, parsed);
   }
}
