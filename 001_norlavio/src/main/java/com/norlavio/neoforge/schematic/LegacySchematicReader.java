/*
 * Reads an older block-array schematic into SchematicData. It checks the root's keys and array
 * lengths, then joins each one-byte Blocks id with an optional four-bit high part into an id from
 * 0 to 4095. The high part comes from AddBlocks, two cells per byte, or from Add, one cell per
 * byte. Names from SchematicaMapping decide the nibble order of AddBlocks and also drive the state
 * lookup. A cell with a block entity may go through LegacyBlockData, and every other id and Data
 * pair is resolved once and cached. Blocks, block entities and entities are all shifted by the
 * WEOffset and gathered in one ImportSupport.Builder.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.DynamicOps;
import com.norlavio.neoforge.Nbt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1181;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3580;

final class LegacySchematicReader {
    SchematicData read(class_2487 root) {
        RawDataBounds.validate(root, SchematicFormat.LEGACY);
        int dataVersion = ImportSupport.version(root, "DataVersion", 99);
        // Materials is optional, but when present it must be a string tag (type 8) equal to Alpha.
        if (root.method_10545("Materials")) {
            ImportSupport.require(Nbt.has(root, "Materials", 8) && root.method_68564("Materials", "").equals("Alpha"), "legacy Materials (Alpha required)");
        }
        int[] size = ImportSupport.dimensions(root);
        int count = ImportSupport.volume(size[0], size[1], size[2]);
        class_2338 offset = class_2338.field_10980;
        // With no WEOffset key the cells keep their local coordinates; once any one of the three
        // is present, all three are read together.
        if (root.method_10545("WEOffsetX") || root.method_10545("WEOffsetY") || root.method_10545("WEOffsetZ")) {
            offset = ImportSupport.boundedPos(ImportSupport.integer(root, "WEOffsetX"), ImportSupport.integer(root, "WEOffsetY"), ImportSupport.integer(root, "WEOffsetZ"));
        }
        ImportSupport.Builder out = new ImportSupport.Builder();
        out.region(offset, size);
        // Blocks and Data must both be byte arrays (type 7) with one entry per cell, in the order
        // ImportSupport.position decodes.
        ImportSupport.require(Nbt.has(root, "Blocks", 7) && Nbt.has(root, "Data", 7), "legacy block arrays");
        byte[] ids = Nbt.bytes(root, "Blocks");
        byte[] metadata = Nbt.bytes(root, "Data");
        byte[] high = new byte[0];
        boolean unpackedHigh = false;
        ImportSupport.require(ids.length == count && metadata.length == count, "legacy block array length");
        if (root.method_10545("AddBlocks")) {
            ImportSupport.require(Nbt.has(root, "AddBlocks", 7), "AddBlocks");
            high = Nbt.bytes(root, "AddBlocks");
            // AddBlocks packs two cells per byte, so its length is the cell count halved and
            // rounded up: 5 cells need 3 bytes. For an even count one extra trailing zero byte is
            // also accepted, so 4 cells may come with 2 bytes, or with 3 bytes whose last is 0.
            int packedLength = (count + 1) / 2;
            ImportSupport.require(high.length == packedLength || count % 2 == 0 && high.length == packedLength + 1 && high[packedLength] == 0, "AddBlocks length");
        }
        if (root.method_10545("Add")) {
            // Add spends a whole byte per cell and may not appear together with AddBlocks; every
            // byte must fit in four bits so ids stay at most 4095.
            ImportSupport.require(!root.method_10545("AddBlocks") && Nbt.has(root, "Add", 7), "conflicting legacy high-bit arrays");
            high = Nbt.bytes(root, "Add");
            unpackedHigh = true;
            ImportSupport.require(high.length == count, "Add length");
            for (byte value : high) ImportSupport.require((value & 0xff) <= 15, "legacy extended ID limit");
        }
        Map<Integer, String> names = namedIds(root);
        // Nibble order is only inferred for the packed AddBlocks form and only when names are
        // known; otherwise even cells read the low nibble.
        boolean highFirst = !unpackedHigh && high.length > 0 && highFirst(ids, high, names);
        Map<class_2338, class_2487> blockEntities = new HashMap<>();
        // Block entities are keyed by local position so the cell loop can pair them; each must lie
        // inside the region, and the stored copy is moved to the placed position.
        for (class_2520 entry : ImportSupport.list(root, "TileEntities", 10, false)) {
            class_2487 saved = (class_2487)entry;
            class_2338 local = ImportSupport.xyz(saved);
            ImportSupport.inRegion(local, size);
            ImportSupport.require(blockEntities.putIfAbsent(local, ImportSupport.at(saved, ImportSupport.add(local, offset))) == null, "duplicate block entity");
        }
        Map<Integer, ImportSupport.ResolvedState> cache = new HashMap<>();
        for (int index = 0; index < count; index++) {
            // Low byte from Blocks plus the high nibble shifted by 8: Blocks byte 0x2A with high
            // nibble 1 gives 0x12A, that is 298.
            int id = (ids[index] & 0xff) | ((high.length > 0 ? (unpackedHigh ? (high[index] & 0xf) : nibble(high, index, highFirst)) : 0) << 8);
            int meta = metadata[index] & 0xff;
            ImportSupport.require(meta <= 15, "legacy metadata");
            // Because meta is at most 15, id * 16 + meta is unique per pair: id 35 with meta 14
            // gives 574.
            int combined = id * 16 + meta;
            class_2338 local = ImportSupport.position(index, size);
            class_2487 saved = blockEntities.get(local);
            ImportSupport.ResolvedState block;
            // The contextual path needs a block entity at this cell, an id that is neither a
            // user-chosen block nor mapped to a non-minecraft name, and a LegacyBlockData
            // contextual match; its state and data both depend on the stored data, so they are
            // never cached.
            if (saved != null && !SchematicReaders.choices().blocks().containsKey(class_2960.method_60654(names.getOrDefault(id, "legacy:block_" + id + "_meta_" + meta)))
                    && (names.get(id) == null || names.get(id).startsWith("minecraft:"))
                    && LegacyBlockData.contextual(vanillaId(id, meta, names.get(id)))) {
                LegacyBlockData.Converted converted = LegacyBlockData.convert(vanillaId(id, meta, names.get(id)), meta, saved, dataVersion);
                block = converted.state();
                saved = converted.data();
            } else {
                block = cache.get(combined);
                if (block == null) cache.put(combined, block = resolve(id, meta, names.get(id)));
            }
            out.cell(ImportSupport.add(local, offset), block, saved);
        }
        for (class_2520 entry : ImportSupport.list(root, "Entities", 10, false)) {
            class_2487 saved = (class_2487)entry;
            out.entity(ImportSupport.entity(saved, ImportSupport.list(saved, "Pos", 6, true), offset));
        }
        return out.finish(root, dataVersion);
    }

    /**
     * SchematicaMapping maps each name to a short tag (type 2) read as unsigned, so a stored -1
     * becomes 65535 and then fails the 4095 bound in putName. A BlockIDs key rejects the whole
     * file.
     */
    private static Map<Integer, String> namedIds(class_2487 root) {
        Map<Integer, String> names = new HashMap<>();
        if (root.method_10545("SchematicaMapping")) {
            class_2487 mapping = ImportSupport.compound(root, "SchematicaMapping");
            for (String name : mapping.method_10541()) {
                ImportSupport.require(Nbt.has(mapping, name, 2), "SchematicaMapping");
                putName(names, Short.toUnsignedInt(mapping.method_68565(name, (short)0)), name);
            }
        }
        ImportSupport.require(!root.method_10545("BlockIDs"), "unverified legacy BlockIDs mapping layout");
        return names;
    }

    /**
     * Picks one four-bit half of high[index / 2]: low-first reads even indices from the lower half
     * and odd ones from the upper, high-first swaps them. With byte 0x21, low-first gives 1 then 2
     * for indices 0 and 1, high-first gives 2 then 1.
     */
    private static int nibble(byte[] high, int index, boolean highFirst) {
        return high[index / 2] >>> ((highFirst ? 1 - index % 2 : index % 2) * 4) & 0xf;
    }

    /**
     * Decodes every cell both ways and keeps an order only if every resulting id has a name. It
     * fails when neither order works, or when both work yet give different ids; when both work and
     * agree, low-first is kept.
     */
    private static boolean highFirst(byte[] ids, byte[] high, Map<Integer, String> names) {
        if (names.isEmpty()) return false;
        boolean lowValid = true, highValid = true, different = false;
        for (int i = 0; i < ids.length; i++) {
            int low = (ids[i] & 0xff) | nibble(high, i, false) << 8;
            int top = (ids[i] & 0xff) | nibble(high, i, true) << 8;
            lowValid &= names.containsKey(low);
            highValid &= names.containsKey(top);
            different |= low != top;
        }
        if (!lowValid && !highValid || (lowValid && highValid && different)) throw new ImportException("legacy_packing");
        return highValid && !lowValid;
    }

    /**
     * Names are stored in their parsed toString form; an id outside 0 to 4095 or an unparsable
     * name fails, and a repeated id is accepted only with the same name.
     */
    private static void putName(Map<Integer, String> names, int id, String name) {
        class_2960 resource = class_2960.method_12829(name);
        ImportSupport.require(id >= 0 && id <= 4095 && resource != null, "legacy ID mapping");
        String previous = names.putIfAbsent(id, resource.toString());
        ImportSupport.require(previous == null || previous.equals(resource.toString()), "conflicting legacy ID mapping");
    }

    private static ImportSupport.ResolvedState resolve(int id, int meta, String name) {
        // A block chosen by the user under the mapped name, or under the legacy:block_id_meta_meta
        // form when unnamed, wins over the built-in table.
        String choiceName = name == null ? "legacy:block_" + id + "_meta_" + meta : name;
        if (SchematicReaders.choices().blocks().containsKey(class_2960.method_60654(choiceName))) {
            return ImportSupport.resolved(ImportSupport.stateTag(choiceName), -1);
        }
        int vanilla = vanillaId(id, meta, name);
        class_2487 tag = (class_2487)class_3580.method_15594(vanilla * 16 + meta).convert((DynamicOps<net.minecraft.class_2520>)class_2509.field_11560).getValue();
        // An air Name for a non-zero vanilla id is treated as a failed mapping and throws instead
        // of placing air.
        if (tag.method_68564("Name", "").equals("minecraft:air") && vanilla != 0) throw new ImportException("legacy_mapping", id, meta, name == null ? "?" : name);
        return ImportSupport.resolved(tag, 1451);
    }

    /**
     * Without a name the raw id is used and must lie in 0 to 255. With a name, air maps to 0;
     * otherwise the first candidate from 1 to 255 whose class_1181.method_5018 name matches wins.
     */
    private static int vanillaId(int id, int meta, String name) {
        int vanilla = id;
        if (name != null) {
            vanilla = name.equals("minecraft:air") ? 0 : -1;
            for (int candidate = 1; candidate < 256; candidate++) {
                if (name.equals(class_1181.method_5018(candidate))) {
                    vanilla = candidate;
                    break;
                }
            }
            if (vanilla < 0) {
                // As a fallback the name goes through class_3580.method_15600 and is compared with
                // the Name of each candidate's meta 0 entry; a second match makes the mapping
                // ambiguous and throws.
                String upgraded = class_3580.method_15600(name);
                for (int candidate = 1; candidate < 256; candidate++) {
                    String type = class_3580.method_15594(candidate * 16).get("Name").asString("");
                    if (!type.equals("minecraft:air") && type.equals(upgraded)) {
                        if (vanilla >= 0) throw new ImportException("legacy_mapping", id, meta, name);
                        vanilla = candidate;
                    }
                }
            }
            if (vanilla < 0) throw new ImportException("legacy_mapping", id, meta, name);
        }
        if (vanilla < 0 || vanilla > 255) throw new ImportException("legacy_mapping", id, meta, name == null ? "?" : name);
        return vanilla;
    }
}
