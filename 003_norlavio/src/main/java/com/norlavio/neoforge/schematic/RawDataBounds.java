/*
 * Caps the serialized size of block entity and entity compounds before any format-specific
 * parsing, throwing memory_limit when a cap is exceeded. The vanilla, Sponge and Litematica
 * formats are checked against the wrapper cap, which is 4096 bytes above the object cap. Their
 * nested payloads under the known keys are then checked against the object cap. Legacy entries are
 * checked directly against the object cap.
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.class_2487;
import net.minecraft.class_2520;

final class RawDataBounds {
  private static final long OBJECT_BYTES = 262144L;
  private static final long WRAPPER_BYTES = 266240L;

  private RawDataBounds() {}

  static void block(class_2487 data) { if (data != null && data.method_47988() > OBJECT_BYTES) throw new ImportException("memory_limit"); }

  static void wrapper(class_2487 data) { if (data.method_47988() > WRAPPER_BYTES) throw new ImportException("memory_limit"); for (String key : new String[]{"nbt", "Data", "TileNBT", "EntityData"}) if (data.method_10573(key, 10)) block(data.method_10562(key)); }

  private static void entries(class_2487 root, String key, boolean wrapped) { for (class_2520 entry : root.method_10554(key, 10)) { class_2487 data = (class_2487) entry; if (wrapped) wrapper(data); else block(data); } }

  static void validate(class_2487 source, SchematicFormat format) {
    switch (format) {
      case VANILLA -> {
        entries(source, "blocks", true);
        entries(source, "entities", true);
      }
      case SPONGE -> {
        class_2487 root = source.method_10573("Schematic", 10) ? source.method_10562("Schematic") : source;
        // Version 3 nests the block entity lists under Blocks; other versions keep them at the
        // root, which may itself sit under Schematic.
        class_2487 blocks = root.method_10550("Version") == 3 ? root.method_10562("Blocks") : root;
        entries(blocks, "TileEntities", true);
        entries(blocks, "BlockEntities", true);
        entries(root, "Entities", true);
      }
      case LITEMATIC -> {
        for (String name : source.method_10562("Regions").method_10541()) {
          class_2487 region = source.method_10562("Regions").method_10562(name);
          entries(region, "TileEntities", true);
          entries(region, "Entities", true);
        }
      }
      case LEGACY -> {
        entries(source, "TileEntities", false);
        entries(source, "Entities", false);
      }
      default -> {
      }
    }
  }
}
