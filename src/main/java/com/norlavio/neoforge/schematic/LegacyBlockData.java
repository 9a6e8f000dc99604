/*
 * Converts one legacy numeric block and its block entity tag into a resolved state by running the
 * game's chunk data fixer over a synthetic one-block chunk. convert reads the single palette entry
 * back and strips the tag keys the state now expresses, returning null data when nothing remains.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;
import com.norlavio.neoforge.Nbt;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;

/** Converts pre-1.13 blocks whose state depends on block entity data, using the chunk data fixer. */
final class LegacyBlockData {
  private LegacyBlockData() {}

  record Converted(ImportSupport.ResolvedState state, CompoundTag data) {}

  static boolean contextual(int id) {
    return id == 25 || id == 26 || id == 140 || id == 144 || id == 176 || id == 177;
  }

  static Converted convert(int id, int meta, CompoundTag source, int dataVersion) {
    // These are full section arrays: 4096 id bytes and 2048 bytes of packed 4-bit metadata. Only
    // index 0, position 0,0,0, is filled, and the tile is placed there so the fixer pairs the two.
    byte[] ids = new byte[4096], data = new byte[2048];
    ids[0] = (byte) id; data[0] = (byte) meta;
    CompoundTag section = new CompoundTag();
    section.putByte("Y", (byte) 0); section.putByteArray("Blocks", ids); section.putByteArray("Data", data);
    ListTag sections = new ListTag(); sections.add(section);
    ListTag tiles = new ListTag(); CompoundTag tile = source.copy(); tile.putInt("x", 0); tile.putInt("y", 0); tile.putInt("z", 0); tiles.add(tile);
    CompoundTag level = new CompoundTag();
    level.putInt("xPos", 0); level.putInt("zPos", 0); level.put("Sections", sections); level.put("TileEntities", tiles); level.put("Entities", new ListTag());
    CompoundTag parent = new CompoundTag(); parent.put("Level", level);
    CompoundTag converted = (CompoundTag) DataFixers.getDataFixer().update(References.CHUNK,
        new Dynamic<>(NbtOps.INSTANCE, parent), Math.min(dataVersion, 1343), 1519).getValue();
    ListTag converted_sections = Nbt.list(converted.getCompoundOrEmpty("Level"), "Sections", Tag.TAG_COMPOUND);
    ImportSupport.require(converted_sections.size() == 1, "legacy state conversion");
    CompoundTag section_tag = converted_sections.getCompoundOrEmpty(0);
    ListTag palette = Nbt.list(section_tag, "Palette", Tag.TAG_COMPOUND);
    long[] packed = Nbt.longs(section_tag, "BlockStates");
    ImportSupport.require(!palette.isEmpty() && packed.length > 0, "legacy state palette");
    // Bits per entry follow the palette size with a floor of 4: a 2-entry palette uses 4 bits and
    // a 20-entry palette uses 5.
    int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
    // The block sits at index 0, so its palette index is in the lowest bits of the first packed
    // long.
    int index = (int) (packed[0] & ((1L << bits) - 1));
    ImportSupport.require(index < palette.size(), "legacy state index");
    ImportSupport.ResolvedState state = ImportSupport.resolved(palette.getCompoundOrEmpty(index), 1519);
    CompoundTag tile_data = source.copy();
    for (String key : switch (id) {
      case 25 -> List.of("note", "powered");
      case 26 -> List.of("color");
      case 140 -> List.of("Item", "Data");
      case 144 -> List.of("SkullType", "Rot");
      case 176, 177 -> List.of("Base");
      default -> List.<String>of(); }) tile_data.remove(key);
    // When the state has no block entity, the id and coordinates are dropped as well, leaving null
    // unless other keys remain.
    if (!state.state().hasBlockEntity()) for (String key : List.of("id", "x", "y", "z")) tile_data.remove(key);
    return new Converted(state, tile_data.isEmpty() ? null : tile_data);
  }
}
