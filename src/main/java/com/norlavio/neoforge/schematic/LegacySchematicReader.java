/*
 * Reads legacy schematics with byte ids and 4-bit metadata into SchematicData. read validates the
 * root, the optional offset and the block arrays, and merges high bits from either packed
 * AddBlocks or unpacked Add into 12-bit ids. Each id and meta pair is resolved through user
 * choices, the contextual block entity conversion, or the vanilla flattening table.
 * SchematicaMapping names drive both that resolution and the choice of nibble order.
 */
package com.norlavio.neoforge.schematic;

import static com.norlavio.neoforge.schematic.ImportSupport.require;

import com.norlavio.neoforge.Nbt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.util.datafix.fixes.ItemIdFix;

/** Reads legacy Alpha-format schematics, including high ID bits and Schematica ID mappings. */
final class LegacySchematicReader {
  SchematicData read(CompoundTag root) {
    RawDataBounds.validate(root, SchematicFormat.LEGACY);
    int dataVersion = ImportSupport.version(root, "DataVersion", 99);
    // Materials is optional, but when present it must be the string Alpha.
    if (root.contains("Materials")) require(Nbt.has(root, "Materials", Tag.TAG_STRING)
        && root.getStringOr("Materials", "").equals("Alpha"), "legacy Materials (Alpha required)");
    int[] size = ImportSupport.dimensions(root);
    int volume = ImportSupport.volume(size[0], size[1], size[2]);
    BlockPos offset = BlockPos.ZERO;
    if (root.contains("WEOffsetX") || root.contains("WEOffsetY") || root.contains("WEOffsetZ"))
      offset = ImportSupport.boundedPos(ImportSupport.integer(root, "WEOffsetX"),
          ImportSupport.integer(root, "WEOffsetY"), ImportSupport.integer(root, "WEOffsetZ"));
    ImportSupport.Builder out = new ImportSupport.Builder();
    out.region(offset, size);
    require(Nbt.has(root, "Blocks", Tag.TAG_BYTE_ARRAY) && Nbt.has(root, "Data", Tag.TAG_BYTE_ARRAY),
        "legacy block arrays");
    byte[] ids = Nbt.bytes(root, "Blocks"), metadata = Nbt.bytes(root, "Data");
    byte[] high = new byte[0];
    boolean unpackedHigh = false;
    require(ids.length == volume && metadata.length == volume, "legacy block array length");
    if (root.contains("AddBlocks")) {
      require(Nbt.has(root, "AddBlocks", Tag.TAG_BYTE_ARRAY), "AddBlocks");
      high = Nbt.bytes(root, "AddBlocks");
      // Two ids share one byte, rounded up. Volume 9 needs 5 bytes, and volume 10 accepts 5 or 6
      // bytes as long as the sixth is zero.
      int packed = (volume + 1) / 2;
      require(high.length == packed || (volume % 2 == 0 && high.length == packed + 1 && high[packed] == 0),
          "AddBlocks length");
    }
    if (root.contains("Add")) {
      require(!root.contains("AddBlocks") && Nbt.has(root, "Add", Tag.TAG_BYTE_ARRAY),
          "conflicting legacy high-bit arrays");
      high = Nbt.bytes(root, "Add");
      unpackedHigh = true;
      require(high.length == volume, "Add length");
      for (byte b : high) require((b & 0xFF) <= 15, "legacy extended ID limit");
    }
    Map<Integer, String> names = namedIds(root);
    // Only the packed form has an ambiguous nibble order, and the order can only be inferred when
    // names exist.
    boolean highFirst = !unpackedHigh && high.length > 0 && highFirst(ids, high, names);
    Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
    for (Tag tag : ImportSupport.list(root, "TileEntities", Tag.TAG_COMPOUND, false)) {
      CompoundTag entity = (CompoundTag) tag;
      BlockPos local = ImportSupport.xyz(entity);
      ImportSupport.inRegion(local, size);
      // Tiles are keyed by local position so the block loop can look up each cell's tile, and they
      // are placed at the offset position.
      require(blockEntities.putIfAbsent(local, ImportSupport.at(entity, ImportSupport.add(local, offset))) == null,
          "duplicate block entity");
    }
    Map<Integer, ImportSupport.ResolvedState> cache = new HashMap<>();
    for (int i = 0; i < volume; i++) {
      int id = ids[i] & 0xFF, meta = metadata[i] & 0xFF;
      require(meta <= 15, "legacy metadata");
      // The high part sits above the 8-bit id, giving ids 0 to 4095.
      if (high.length > 0) id |= (unpackedHigh ? high[i] & 0xF : nibble(high, i, highFirst)) << 8;
      // Meta is at most 15, so each pair gets its own key: id 300 with meta 2 gives 4802.
      int key = id * 16 + meta;
      BlockPos local = ImportSupport.position(i, size);
      CompoundTag tile = blockEntities.get(local);
      ImportSupport.ResolvedState state;
      // The contextual path needs a tile, no user choice for the id, a name that is absent or in
      // the minecraft namespace, and a vanilla number that LegacyBlockData handles.
      if (tile != null && !SchematicReaders.choices().blocks().containsKey(
          Identifier.parse(names.getOrDefault(id, "legacy:block_" + id + "_meta_" + meta)))
          && (names.get(id) == null || names.get(id).startsWith("minecraft:"))
          && LegacyBlockData.contextual(vanillaId(id, meta, names.get(id)))) {
        LegacyBlockData.Converted contextual = LegacyBlockData.convert(vanillaId(id, meta, names.get(id)), meta,
            tile, dataVersion);
        state = contextual.state();
        tile = contextual.data();
      } else {
        // Contextual results are not cached because they depend on the tile data.
        state = cache.get(key);
        if (state == null) { state = resolve(id, meta, names.get(id)); cache.put(key, state); }
      }
      out.cell(ImportSupport.add(local, offset), state, tile);
    }
    for (Tag tag : ImportSupport.list(root, "Entities", Tag.TAG_COMPOUND, false)) {
      CompoundTag entity = (CompoundTag) tag;
      out.entity(ImportSupport.entity(entity, ImportSupport.list(entity, "Pos", Tag.TAG_DOUBLE, true), offset));
    }
    return out.finish(root, dataVersion);
  }

  private static Map<Integer, String> namedIds(CompoundTag root) {
    Map<Integer, String> out = new HashMap<>();
    if (root.contains("SchematicaMapping")) {
      CompoundTag mapping = ImportSupport.compound(root, "SchematicaMapping");
      for (String key : mapping.keySet()) {
        require(Nbt.has(mapping, key, Tag.TAG_SHORT), "SchematicaMapping");
        // The short is read as unsigned, so a stored -1 becomes 65535 and fails the range check in
        // putName.
        putName(out, Short.toUnsignedInt(mapping.getShortOr(key, (short) 0)), key);
      }
    }
    require(!root.contains("BlockIDs"), "unverified legacy BlockIDs mapping layout");
    return out;
  }

  private static int nibble(byte[] high, int index, boolean highFirst) {
    // Even indexes read the low nibble and odd indexes the high nibble, unless highFirst swaps
    // them. For byte 0x21 at index 0 this gives 1, or 2 with highFirst.
    return (high[index / 2] >>> ((highFirst ? (1 - index % 2) : index % 2) * 4)) & 0xF;
  }

  private static boolean highFirst(byte[] ids, byte[] high, Map<Integer, String> names) {
    // With no names there is nothing to test against, so the low-nibble-first order is kept.
    if (names.isEmpty()) return false;
    boolean low = true, high_ok = true, different = false;
    for (int i = 0; i < ids.length; i++) {
      int lowId = (ids[i] & 0xFF) | (nibble(high, i, false) << 8);
      int highId = (ids[i] & 0xFF) | (nibble(high, i, true) << 8);
      low &= names.containsKey(lowId); high_ok &= names.containsKey(highId); different |= lowId != highId;
    }
    // The file is rejected when neither order matches every name, or when both match but disagree
    // at some cell. If both match and agree everywhere, the low-first order is kept.
    if ((!low && !high_ok) || (low && high_ok && different)) throw new ImportException("legacy_packing");
    return high_ok && !low;
  }

  private static void putName(Map<Integer, String> out, int id, String name) {
    Identifier parsed = Identifier.tryParse(name);
    // Ids must fit in 12 bits, and a repeated id is accepted only with the same name.
    require(id >= 0 && id <= 4095 && parsed != null, "legacy ID mapping");
    String old = out.putIfAbsent(id, parsed.toString());
    require(old == null || old.equals(parsed.toString()), "conflicting legacy ID mapping");
  }

  private static ImportSupport.ResolvedState resolve(int id, int meta, String mapped) {
    String requested = mapped == null ? "legacy:block_" + id + "_meta_" + meta : mapped;
    // A user choice for the mapped or placeholder name takes precedence over vanilla conversion.
    if (SchematicReaders.choices().blocks().containsKey(Identifier.parse(requested)))
      return ImportSupport.resolved(ImportSupport.stateTag(requested), -1);
    int vanilla = vanillaId(id, meta, mapped);
    CompoundTag state = (CompoundTag) BlockStateData.getTag(vanilla * 16 + meta)
        .convert(NbtOps.INSTANCE)
        .getValue();
    // Air for a nonzero number means the table has no state for this id and metadata pair.
    if (state.getStringOr("Name", "").equals("minecraft:air") && vanilla != 0)
      throw new ImportException("legacy_mapping", id, meta, mapped == null ? "?" : mapped);
    return ImportSupport.resolved(state, 1451);
  }

  private static int vanillaId(int id, int meta, String mapped) {
    // Maps a named ID back to its numeric pre-1.13 block ID (0..255).
    int candidateId = id;
    if (mapped != null) {
      candidateId = mapped.equals("minecraft:air") ? 0 : -1;
      // The first pass takes the first number whose item name equals the mapped name.
      for (int i = 1; i < 256; i++) if (mapped.equals(ItemIdFix.getItem(i))) {
        candidateId = i;
        break;
      }
      if (candidateId < 0) {
        // The fallback compares the upgraded name with each number's metadata-0 state and requires
        // exactly one match.
        String upgraded = BlockStateData.upgradeBlock(mapped);
        for (int i = 1; i < 256; i++) {
          String name = BlockStateData.getTag(i * 16).get("Name").asString("");
          if (!name.equals("minecraft:air") && name.equals(upgraded)) {
            if (candidateId >= 0) throw new ImportException("legacy_mapping", id, meta, mapped);
            candidateId = i;
          }
        }
      }
      if (candidateId < 0) throw new ImportException("legacy_mapping", id, meta, mapped);
    }
    // Unnamed ids above 255 come from high bits and have no vanilla number, so they fail here.
    if (candidateId >= 0 && candidateId <= 255) return candidateId;
    throw new ImportException("legacy_mapping", id, meta, mapped == null ? "?" : mapped);
  }
}
