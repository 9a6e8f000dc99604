/*
 * Builds a one-section legacy chunk tag at the origin that holds just the given id, metadata and a
 * copy of the tile data. It upgrades that tag with the data fixer and reads the resulting state
 * back out of the upgraded section's palette. Tile keys that the given id's conversion is treated
 * as consuming are then removed, and an empty remainder becomes null.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;
import com.norlavio.neoforge.Nbt;

import java.util.List;

import net.minecraft.class_1208;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_3551;

/** Converts legacy numeric block ids and metadata to states and keeps the leftover tile data. */
final class LegacyBlockData {
    private LegacyBlockData() {}

    record Converted(ImportSupport.ResolvedState state, class_2487 data) {}

    /**
     * These are the ids for which convert() strips specific tile keys after conversion.
     */
    static boolean contextual(int id) {
        return switch (id) {
            case 25, 26, 140, 144, 176, 177 -> true;
            default -> false;
        };
    }

    /**
     * version caps the fixer's starting version at 1343, and the target is always 1519, the same
     * version that is later passed to ImportSupport.resolved.
     */
    static Converted convert(int id, int meta, class_2487 source, int version) {
        byte[] blocks = new byte[4096];
        byte[] data = new byte[2048];
        // Only index 0 of the section holds the block; every other entry stays 0.
        blocks[0] = (byte) id;
        data[0] = (byte) meta;
        class_2487 section = new class_2487();
        section.method_10567("Y", (byte) 0);
        section.method_10570("Blocks", blocks);
        section.method_10570("Data", data);
        class_2499 sections = new class_2499();
        sections.add(section);
        class_2499 tiles = new class_2499();
        // The tile copy is placed at 0,0,0 so that it sits on the same spot as the block.
        class_2487 tile = source.method_10553();
        tile.method_10569("x", 0);
        tile.method_10569("y", 0);
        tile.method_10569("z", 0);
        tiles.add(tile);
        class_2487 level = new class_2487();
        level.method_10569("xPos", 0);
        level.method_10569("zPos", 0);
        level.method_10566("Sections", sections);
        level.method_10566("TileEntities", tiles);
        level.method_10566("Entities", new class_2499());
        class_2487 root = new class_2487();
        root.method_10566("Level", level);

        // A single-block legacy chunk is run through the data fixer to get the flattened state.
        var converted = class_3551.method_15450().update(
                class_1208.field_5726,
                new Dynamic<>(class_2509.field_11560, root),
                Math.min(version, 1343),
                1519);
        var map = (class_2487) converted.getValue();
        class_2499 result = Nbt.list(map.method_68568("Level"), "Sections", 10);
        ImportSupport.require(result.size() == 1, "legacy state conversion");
        class_2487 current = result.method_68582(0);
        class_2499 palette = Nbt.list(current, "Palette", 10);
        long[] packed = Nbt.longs(current, "BlockStates");
        ImportSupport.require(!palette.isEmpty() && packed.length > 0, "legacy state palette");
        // Sets the bits per palette entry, with a minimum of 4. One entry gives max(4, 32 - 32) =
        // 4 and a mask of 0xF, while 20 entries give 32 - 27 = 5 bits.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // The block was written at index 0, so its palette index is in the lowest bits of the
        // first packed long.
        int index = (int) (packed[0] & ((1L << bits) - 1));
        ImportSupport.require(index < palette.size(), "legacy state index");
        var state = ImportSupport.resolved(
                palette.method_68582(index), 1519);

        class_2487 remaining = source.method_10553();
        // Other ids keep every key of their tile data.
        List<String> managed = switch (id) {
            case 25 -> List.of("note", "powered");
            case 26 -> List.of("color");
            case 140 -> List.of("Item", "Data");
            case 144 -> List.of("SkullType", "Rot");
            case 176, 177 -> List.of("Base");
            default -> List.of();
        };
        for (String key : managed) remaining.method_10551(key);
        // When method_31709 is false for the resolved state, id and coordinates are removed as
        // well.
        if (!state.state().method_31709()) {
            for (String key : List.of("id", "x", "y", "z")) remaining.method_10551(key);
        }
        return new Converted(state, remaining.method_33133() ? null : remaining);
    }
}
