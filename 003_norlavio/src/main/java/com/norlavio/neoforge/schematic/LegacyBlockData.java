/*
 * Converts one legacy numeric block id and data value, together with its block entity tag, into a
 * resolved state. It builds a one-section legacy chunk around the block, runs the data fixer, and
 * reads cell 0 back out of the fixed palette. For the ids that contextual() accepts, it then
 * removes from the tag the fields that were folded into the state.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;

import java.util.List;

import net.minecraft.class_1208;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_3551;

final class LegacyBlockData {
    private LegacyBlockData() {}

    record Converted(ImportSupport.ResolvedState state, class_2487 data) {}

    static boolean contextual(int id) {
        // True for exactly the ids that the switch in convert strips fields for.
        return id == 25 || id == 26 || id == 140 || id == 144 || id == 176 || id == 177;
    }

    // Wraps a single legacy block in a fake chunk section and runs it through the data fixer.
    static Converted convert(int id, int data, class_2487 source, int dataVersion) {
        // Only cell 0 is filled; the metadata array is half the length of the block array, and
        // data goes into its first byte.
        byte[] blocks = new byte[4096];
        byte[] metadata = new byte[2048];
        blocks[0] = (byte) id;
        metadata[0] = (byte) data;
        class_2487 section = new class_2487();
        section.method_10567("Y", (byte) 0);
        section.method_10570("Blocks", blocks);
        section.method_10570("Data", metadata);
        class_2499 sections = new class_2499();
        sections.add(section);
        class_2499 tiles = new class_2499();
        class_2487 tile = source.method_10553();
        // The tile copy is moved to 0,0,0 so it sits on the filled cell.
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
        class_2487 fixed = (class_2487) class_3551.method_15450().update(
                class_1208.field_5726,
                new Dynamic<>(class_2509.field_11560, root),
                Math.min(dataVersion, 1343),
                1519
        ).getValue();
        class_2499 converted = fixed.method_10562("Level").method_10554("Sections", 10);
        ImportSupport.require(converted.size() == 1, "legacy state conversion");
        class_2487 result = converted.method_10602(0);
        class_2499 palette = result.method_10554("Palette", 10);
        long[] packed = result.method_10565("BlockStates");
        ImportSupport.require(!palette.isEmpty() && packed.length > 0, "legacy state palette");
        // Bit width is the bit length of palette size minus one, but never below 4: a palette of 2
        // entries needs 4 bits, and one of 20 needs 5.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Cell 0 occupies the lowest bits of the first packed long.
        int index = (int) (packed[0] & ((1L << bits) - 1L));
        ImportSupport.require(index < palette.size(), "legacy state index");
        ImportSupport.ResolvedState state = ImportSupport.resolved(palette.method_10602(index), 1519);
        class_2487 remaining = source.method_10553();
        // Fields that the fixer folded into the block state.
        List<String> fields = switch (id) {
            case 25 -> List.of("note", "powered");
            case 26 -> List.of("color");
            case 140 -> List.of("Item", "Data");
            case 144 -> List.of("SkullType", "Rot");
            case 176, 177 -> List.of("Base");
            default -> List.of();
        };
        fields.forEach(remaining::method_10551);
        // When method_31709 is false for the resolved state, the id and coordinates are dropped
        // too, so a tag holding only those fields becomes null data.
        if (!state.state().method_31709()) List.of("id", "x", "y", "z").forEach(remaining::method_10551);
        return new Converted(state, remaining.method_33133() ? null : remaining);
    }
}
