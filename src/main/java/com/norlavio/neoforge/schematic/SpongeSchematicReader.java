/*
 * Parses a Sponge schematic of format 1, 2 or 3 into SchematicData. The root, which may be nested
 * under Schematic, is checked for version and dimensions. In the older formats a WorldEdit offset
 * can replace the block offset, with the difference kept for entities. The palette becomes a map
 * from index to resolved state, and the packed varint block data is decoded into one index per
 * cell. Each cell is emitted at its region position plus the offset with any block entity stored
 * there; entities follow, and ImportSupport.Builder.finish builds the result.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;

final class SpongeSchematicReader {
    SchematicData read(CompoundTag source) {
        RawDataBounds.validate(source, SchematicFormat.SPONGE);
        CompoundTag root = source.contains("Schematic") ? ImportSupport.compound(source, "Schematic") : source;
        int format = ImportSupport.integer(root, "Version");
        if (format < 1 || format > 3) throw new ImportException("format_version", "Sponge", format);
        int version = ImportSupport.version(root, "DataVersion", format == 1 ? 1343 : -1);
        // Formats 2 and 3 must carry an int DataVersion tag; format 1 passes 1343 rather than -1
        // to ImportSupport.version.
        if (format >= 2) ImportSupport.require(Nbt.has(root, "DataVersion", Tag.TAG_INT), "DataVersion");
        int[] size = ImportSupport.dimensions(root); int count = ImportSupport.volume(size[0], size[1], size[2]);
        BlockPos offset = ImportSupport.arrayPos(root, "Offset", false);
        BlockPos entityOffset = offset;
        // Formats 1 and 2 may carry a WorldEdit offset, as Metadata.WorldEdit.Offset or as legacy
        // WEOffsetX/Y/Z; when both forms appear they must be equal.
        if (format <= 2) {
            CompoundTag metadata = root.contains("Metadata") ? ImportSupport.compound(root, "Metadata") : new CompoundTag();
            CompoundTag worldEdit = metadata.contains("WorldEdit") ? ImportSupport.compound(metadata, "WorldEdit") : new CompoundTag();
            BlockPos declared = worldEdit.contains("Offset") ? ImportSupport.arrayPos(worldEdit, "Offset", true) : null;
            boolean legacy = metadata.contains("WEOffsetX") || metadata.contains("WEOffsetY") || metadata.contains("WEOffsetZ");
            if (legacy) {
                BlockPos old = ImportSupport.boundedPos(ImportSupport.integer(metadata, "WEOffsetX"),
                        ImportSupport.integer(metadata, "WEOffsetY"), ImportSupport.integer(metadata, "WEOffsetZ"));
                ImportSupport.require(declared == null || declared.equals(old), "conflicting WorldEdit offsets");
                declared = old;
            }
            // The declared offset becomes the block offset, and entities shift by declared minus
            // Offset: Offset (5, 0, 0) with declared (2, 1, 0) places blocks from (2, 1, 0) and
            // gives entityOffset (-3, 1, 0).
            if (declared != null) {
                entityOffset = ImportSupport.boundedPos(Math.subtractExact(declared.getX(), offset.getX()),
                        Math.subtractExact(declared.getY(), offset.getY()), Math.subtractExact(declared.getZ(), offset.getZ()));
                offset = declared;
            }
        }
        ImportSupport.Builder out = new ImportSupport.Builder(); out.region(offset, size);
        CompoundTag container = format == 3 ? ImportSupport.compound(root, "Blocks") : root;
        // A container with no Palette of its own is rejected as global_palette.
        if (!container.contains("Palette")) throw new ImportException("global_palette");
        CompoundTag paletteTag = ImportSupport.compound(container, "Palette");
        ImportSupport.require(!paletteTag.isEmpty() && paletteTag.size() <= Integer.MAX_VALUE, "Palette");
        Map<Integer, ImportSupport.ResolvedState> palette = new HashMap<>();
        for (String name : paletteTag.keySet()) {
            int index = ImportSupport.integer(paletteTag, name);
            // Indices must be non-negative and unique, and below PaletteMax when that tag is
            // present.
            ImportSupport.require(index >= 0 && !palette.containsKey(index), "duplicate / negative palette index");
            if (container.contains("PaletteMax")) ImportSupport.require(index < ImportSupport.integer(container, "PaletteMax"), "PaletteMax");
            palette.put(index, ImportSupport.resolved(ImportSupport.stateTag(name), version));
        }
        String dataKey = format == 3 ? "Data" : "BlockData"; ImportSupport.require(Nbt.has(container, dataKey, Tag.TAG_BYTE_ARRAY), dataKey);
        // decode returns exactly one palette index per cell of the region, indexed as
        // ImportSupport.position reads it.
        int[] indices = decode(Nbt.bytes(container, dataKey), count);
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        // Format 1 names the list TileEntities; each Pos is relative to the region and must lie
        // inside it.
        for (Tag entry : ImportSupport.list(container, format == 1 ? "TileEntities" : "BlockEntities", Tag.TAG_COMPOUND, false)) {
            CompoundTag saved = (CompoundTag) entry; BlockPos pos = ImportSupport.arrayPos(saved, "Pos", true); ImportSupport.inRegion(pos, size);
            CompoundTag data = payload(saved, format); if (format == 1) data.remove("ContentVersion");
            // Entries are keyed by region position so the cell loop can match them, while the
            // stored tag is given the world position; a second entry for one position is rejected.
            ImportSupport.require(blockEntities.putIfAbsent(pos, ImportSupport.at(data, ImportSupport.add(pos, offset))) == null, "duplicate block entity");
        }
        // In format 3 files that LayoutSchematicWriter.generated recognises, structure void cells
        // without a manual entry are skipped, not imported, and must have no block entity.
        boolean layout = format == 3 && LayoutSchematicWriter.generated(root);
        for (int i = 0; i < count; i++) {
            ImportSupport.ResolvedState block = palette.get(indices[i]); ImportSupport.require(block != null, "unknown palette index");
            BlockPos pos = ImportSupport.position(i, size);
            if (layout && block.manual() == null && block.state().is(Blocks.STRUCTURE_VOID)) ImportSupport.require(!blockEntities.containsKey(pos), "void block entity");
            else out.cell(ImportSupport.add(pos, offset), block, blockEntities.get(pos));
        }
        for (Tag entry : ImportSupport.list(root, "Entities", Tag.TAG_COMPOUND, false)) {
            CompoundTag saved = (CompoundTag) entry;
            CompoundTag normalized = ImportSupport.entity(payload(saved, format), ImportSupport.list(saved, "Pos", Tag.TAG_DOUBLE, true), entityOffset);
            // When Port26.hasAnchor finds an anchor in the entity data and the file has WorldEdit
            // metadata, each pos coordinate must be a whole number; the three go under blockPos as
            // an int list.
            if (Port26.hasAnchor(normalized.getCompoundOrEmpty("nbt")) && root.getCompoundOrEmpty("Metadata").contains("WorldEdit")) {
                ListTag anchor = new ListTag(); ListTag pos = Nbt.list(normalized, "pos", Tag.TAG_DOUBLE);
                for (int axis = 0; axis < 3; axis++) {
                    double value = pos.getDoubleOr(axis, 0.0); ImportSupport.require(value == Math.rint(value), "WorldEdit hanging anchor");
                    anchor.add(IntTag.valueOf((int) value));
                }
                normalized.put("blockPos", anchor);
            }
            out.entity(normalized);
        }
        return out.finish(source, version);
    }

    /**
     * Requires a non-empty string Id; format 3 copies the nested Data compound, older formats copy
     * the whole entry, then Id and Pos are dropped and the id goes under lowercase id, leaving the
     * source tag untouched.
     */
    private static CompoundTag payload(CompoundTag saved, int format) {
        ImportSupport.require(Nbt.has(saved, "Id", Tag.TAG_STRING) && !saved.getStringOr("Id", "").isEmpty(), "Id");
        CompoundTag data = format == 3 ? (saved.contains("Data") ? ImportSupport.compound(saved, "Data").copy() : new CompoundTag()) : saved.copy();
        data.remove("Id"); data.remove("Pos"); data.putString("id", saved.getStringOr("Id", "")); return data;
    }

    static int[] decode(byte[] bytes, int count) {
        // Each varint takes at least one byte, so more cells than bytes cannot fit.
        ImportSupport.require(count >= 0 && count <= bytes.length, "truncated varint data");
        // count * 4 is the result array's size in bytes, computed as long so it cannot overflow.
        if (count * 4L > 268435456L) throw new ImportException("memory_limit");
        int[] values = new int[count]; int cursor = 0;
        for (int index = 0; index < count; index++) {
            long value = 0; boolean complete = false;
            // Little-endian base 128: seven bits per byte, high bit set while more bytes follow,
            // at most five bytes; bytes 0xAC 0x02 decode to 44 + 2*128 = 300.
            for (int part = 0; part < 5; part++) {
                ImportSupport.require(cursor < bytes.length, "truncated varint data");
                int next = bytes[cursor++] & 255; value |= (long) (next & 127) << (part * 7);
                if ((next & 128) == 0) { complete = true; break; }
            }
            // A varint still continuing after five bytes, or above Integer.MAX_VALUE, is rejected.
            ImportSupport.require(complete && value <= Integer.MAX_VALUE, "overflowing varint"); values[index] = (int) value;
        }
        // Every byte must be consumed; leftovers mean the data does not match the declared size.
        ImportSupport.require(cursor == bytes.length, "trailing block data");
        return values;
    }
}
