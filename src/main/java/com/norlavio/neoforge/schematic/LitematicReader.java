/*
 * Reads a Litematica schematic compound into SchematicData through an ImportSupport.Builder. Raw
 * size limits and the version checks run first. Each region, taken in sorted name order, then
 * registers its bounds and indexes its block entities by local position, so the cell pass can
 * attach them to the unpacked palette states; its entities are added last. Block positions are
 * made absolute by adding the region's minimum corner, and the builder's finish call returns the
 * result.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class LitematicReader {

	SchematicData read(CompoundTag root) {
		RawDataBounds.validate(root, SchematicFormat.LITEMATIC);
		int format = ImportSupport.integer(root, "Version");
		// Only container versions 1 through 7 are accepted, and version 1 also changes where block
		// entity and entity payloads are stored further down.
		if (format < 1 || format > 7) throw new ImportException("format_version", "Litematica", format);
		if (root.contains("SubVersion"))
			ImportSupport.require(ImportSupport.integer(root, "SubVersion") >= 0 && ImportSupport.integer(root, "SubVersion") <= 1, "SubVersion");
		// When MinecraftDataVersion is absent, the fallback value depends only on whether the
		// container format is below 5.
		int version = ImportSupport.version(root, "MinecraftDataVersion", format < 5 ? 1343 : 1631);
		CompoundTag regions = ImportSupport.compound(root, "Regions");
		ImportSupport.require(!regions.isEmpty() && regions.size() <= 512, "Regions");
		ImportSupport.Builder out = new ImportSupport.Builder();
		// Copying the names into a TreeSet makes the region order independent of the compound's
		// key order.
		for (String name : new TreeSet<>(regions.keySet())) {
			CompoundTag region = ImportSupport.compound(regions, name);
			BlockPos origin = ImportSupport.xyz(ImportSupport.compound(region, "Position"));
			BlockPos signed = ImportSupport.xyz(ImportSupport.compound(region, "Size"));
			int[] size = { Math.abs(signed.getX()), Math.abs(signed.getY()), Math.abs(signed.getZ()) };
			int count = ImportSupport.volume(size[0], size[1], size[2]);
			// Negative sizes extend the region backwards from its origin.
			BlockPos shift = new BlockPos(Math.min(signed.getX() + 1, 0), Math.min(signed.getY() + 1, 0), Math.min(signed.getZ() + 1, 0));
			// Worked example: a Size x of -3 gives a shift of -2, so an origin x of 10 yields a
			// min x of 8 and the region covers 8 to 10; a positive size gives a shift of 0 and min
			// equals origin.
			BlockPos min = ImportSupport.add(origin, shift);
			out.region(min, size);
			ListTag rawPalette = ImportSupport.list(region, "BlockStatePalette", Tag.TAG_COMPOUND, true);
			ImportSupport.require(!rawPalette.isEmpty() && rawPalette.size() <= Integer.MAX_VALUE, "BlockStatePalette");
			List<ImportSupport.ResolvedState> palette = new ArrayList<>();
			for (Tag entry : rawPalette) palette.add(ImportSupport.resolved((CompoundTag) entry, version));
			ImportSupport.require(Nbt.has(region, "BlockStates", Tag.TAG_LONG_ARRAY), "BlockStates");
			long[] packed = Nbt.longs(region, "BlockStates");
			// Bits per entry are the width of the largest palette index, never below 2: a 5-entry
			// palette needs 3 bits for index 4, while a 1-entry palette still uses 2.
			int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
			// The array must hold exactly ceil(count × bits / 64) longs; for example, 100 cells at
			// 3 bits is 300 bits, so 5 longs. This also keeps unpack from reading past the last
			// word.
			ImportSupport.require(packed.length == (((long) count * bits) + 63L) / 64L, "packed block array length");
			Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
			for (Tag entry : ImportSupport.list(region, "TileEntities", Tag.TAG_COMPOUND, false)) {
				CompoundTag saved = (CompoundTag) entry;
				BlockPos local = ImportSupport.xyz(saved);
				ImportSupport.inRegion(local, size);
				CompoundTag data = format == 1 ? ImportSupport.compound(saved, "TileNBT") : saved;
				// Entries are keyed by region-local position for lookup in the cell loop, while
				// the stored tag is built with the absolute position; a second entry at the same
				// spot is rejected.
				ImportSupport.require(blockEntities.putIfAbsent(local, ImportSupport.at(data, ImportSupport.add(local, min))) == null, "duplicate block entity");
			}
			for (int index = 0; index < count; index++) {
				int paletteIndex = unpack(packed, bits, index);
				// Rounding up the bit width lets packed values exceed the palette, e.g. 3 bits can
				// encode 7 with a 5-entry palette.
				ImportSupport.require(paletteIndex < palette.size(), "packed palette index");
				BlockPos local = ImportSupport.position(index, size);
				out.cell(ImportSupport.add(local, min), palette.get(paletteIndex), blockEntities.get(local));
			}
			for (Tag entry : ImportSupport.list(region, "Entities", Tag.TAG_COMPOUND, false)) {
				CompoundTag saved = (CompoundTag) entry;
				CompoundTag data = saved;
				ListTag pos;
				if (format == 1) {
					data = ImportSupport.compound(saved, "EntityData");
					pos = new ListTag();
					for (String axis : new String[] { "x", "y", "z" }) {
						ImportSupport.require(Nbt.has(saved, axis, Tag.TAG_DOUBLE), "entity " + axis);
						// Format 1 keeps the entity position as separate x, y, z doubles beside
						// EntityData; they are gathered into a list shaped like the later Pos
						// form.
						pos.add(DoubleTag.valueOf(saved.getDoubleOr(axis, 0D)));
					}
				} else pos = ImportSupport.list(saved, "Pos", Tag.TAG_DOUBLE, true);
				// Entity positions are normalised against the region origin, not the shifted
				// minimum corner used for blocks.
				CompoundTag normalized = ImportSupport.entity(data, pos, origin);
				if (normalized.contains("blockPos")) normalized.putBoolean("norlavio:position_anchor", true);
				out.entity(normalized);
			}
		}
		return out.finish(root, version);
	}

	// Reads one entry from a tightly packed bit array; entries may span two longs.
	static int unpack(long[] words, int bits, int index) {
		// Example with 3 bits and index 21: firstBit is 63, so word 0 shifted right by 63 supplies
		// one bit, and because 63 + 3 > 64 the low two bits of word 1, shifted left by 1, fill the
		// rest before masking to 3 bits.
		long firstBit = (long) index * bits;
		int word = (int) (firstBit / 64L);
		int shift = (int) (firstBit % 64L);
		long value = words[word] >>> shift;
		if (shift + bits > 64) value |= words[word + 1] << (64 - shift);
		return (int) (value & ((1L << bits) - 1L));
	}
}
