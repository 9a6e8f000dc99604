/*
 * Reads a versioned multi-region schematic into SchematicData. It accepts format versions 1–7, and
 * when no data version is stored it falls back to a default that depends on the format. Regions
 * are visited in sorted name order, so the output does not depend on the compound's key order.
 * Each region turns its signed size into a min corner and dimensions, resolves its palette,
 * decodes the bit-packed palette indices through unpack, attaches block entities by local position
 * and normalizes entities against the region origin. Format 1 stores block entity and entity
 * payloads in wrapper keys.
 */
package com.norlavio.neoforge.schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

final class LitematicReader {
  SchematicData read(class_2487 root) {
    RawDataBounds.validate(root, SchematicFormat.LITEMATIC);
    int format = ImportSupport.integer(root, "Version");
    if (format < 1 || format > 7) throw new ImportException("format_version", "Litematica", format);
    if (root.method_10545("SubVersion")) ImportSupport.require(ImportSupport.integer(root, "SubVersion") >= 0 && ImportSupport.integer(root, "SubVersion") <= 1, "SubVersion");
    int version = ImportSupport.version(root, "MinecraftDataVersion", format < 5 ? 1343 : 1631);
    class_2487 regions = ImportSupport.compound(root, "Regions");
    ImportSupport.require(!regions.method_33133() && regions.method_10546() <= 512, "Regions");
    ImportSupport.Builder out = new ImportSupport.Builder();
    for (String name : new TreeSet<>(regions.method_10541())) {
      class_2487 region = ImportSupport.compound(regions, name);
      class_2338 origin = ImportSupport.xyz(ImportSupport.compound(region, "Position"));
      class_2338 signed = ImportSupport.xyz(ImportSupport.compound(region, "Size"));
      int[] size = {Math.abs(signed.method_10263()), Math.abs(signed.method_10264()), Math.abs(signed.method_10260())};
      int count = ImportSupport.volume(size[0], size[1], size[2]);
      // A negative size extends back from the origin. For example, size x = -3 gives shift -2, so
      // origin 10 covers 8–10, while size 3 gives shift 0.
      class_2338 shift = new class_2338(Math.min(signed.method_10263() + 1, 0), Math.min(signed.method_10264() + 1, 0), Math.min(signed.method_10260() + 1, 0));
      class_2338 min = ImportSupport.add(origin, shift);
      out.region(min, size);
      class_2499 rawPalette = ImportSupport.list(region, "BlockStatePalette", 10, true);
      ImportSupport.require(!rawPalette.isEmpty() && rawPalette.size() <= Integer.MAX_VALUE, "BlockStatePalette");
      List<ImportSupport.ResolvedState> palette = new ArrayList<>();
      for (class_2520 entry : rawPalette) palette.add(ImportSupport.resolved((class_2487) entry, version));
      ImportSupport.require(region.method_10573("BlockStates", 12), "BlockStates");
      long[] packed = region.method_10565("BlockStates");
      // The bit width covers the largest palette index, with a floor of 2. A palette of 5 (max
      // index 4) gives 3 bits, and a palette of 1 gives 2.
      int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
      // The array must hold exactly ceil(count*bits/64) longs, computed in long arithmetic. For
      // example, 100 cells at 3 bits need 300 bits, which is 5 longs.
      ImportSupport.require(packed.length == ((long) count * bits + 63) / 64, "packed block array length");
      Map<class_2338, class_2487> blockEntities = new HashMap<>();
      for (class_2520 entry : ImportSupport.list(region, "TileEntities", 10, false)) {
        class_2487 saved = (class_2487) entry; class_2338 local = ImportSupport.xyz(saved); ImportSupport.inRegion(local, size);
        class_2487 data = format == 1 ? ImportSupport.compound(saved, "TileNBT") : saved;
        ImportSupport.require(blockEntities.putIfAbsent(local, ImportSupport.at(data, ImportSupport.add(local, min))) == null, "duplicate block entity");
      }
      for (int index = 0; index < count; index++) {
        // Rounding bits up lets a decoded index exceed the palette, so each index is checked.
        int paletteIndex = unpack(packed, bits, index); ImportSupport.require(paletteIndex < palette.size(), "packed palette index");
        class_2338 local = ImportSupport.position(index, size);
        out.cell(ImportSupport.add(local, min), palette.get(paletteIndex), blockEntities.get(local));
      }
      for (class_2520 entry : ImportSupport.list(region, "Entities", 10, false)) {
        class_2487 saved = (class_2487) entry; class_2487 data = saved; class_2499 pos;
        // Format 1 stores the position as separate x/y/z values and wraps the payload in
        // EntityData; later formats use a Pos list.
        if (format == 1) { data = ImportSupport.compound(saved, "EntityData"); pos = new class_2499(); for (String axis : new String[]{"x", "y", "z"}) { ImportSupport.require(saved.method_10573(axis, 6), "entity " + axis); pos.add(class_2489.method_23241(saved.method_10574(axis))); } } else pos = ImportSupport.list(saved, "Pos", 6, true);
        class_2487 normalized = ImportSupport.entity(data, pos, origin);
        // Entities that carry blockPos get an anchor marker after normalization.
        if (normalized.method_10545("blockPos")) normalized.method_10556("norlavio:position_anchor", true);
        out.entity(normalized);
      }
    }
    return out.finish(root, version);
  }

  /**
   * Reads a bits-wide value starting at bit index*bits, taking bits from the next word when the
   * value straddles a word boundary. For example, at 5 bits, index 12 starts at bit 60: four bits
   * come from word 0 and one from word 1.
   */
  static int unpack(long[] words, int bits, int index) {
    long firstBit = (long) index * bits;
    int word = (int) (firstBit / 64), shift = (int) (firstBit % 64);
    long value = words[word] >>> shift;
    if (shift + bits > 64) value |= words[word + 1] << (64 - shift);
    return (int) (value & ((1L << bits) - 1));
  }
}
