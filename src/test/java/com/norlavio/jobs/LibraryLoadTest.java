/*
 * Writes one blueprint in each format the library reads, clicks each row and checks that the
 * preview HUD names it. A palette with an unknown block is routed through Resolve Import, and a
 * layout is generated and then previewed. The class also holds helpers the other library tests
 * share: builders of NBT for one 3 x 1 x 2 region, a gzip writer, and after(), which slices the
 * printed output at the n-th echo of an input line.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A click on a row of each format loads it into the preview; an unknown block is resolved first. */
class LibraryLoadTest {
    // A 3 x 1 x 2 region of stone and planks, cells x fastest, then z.
    private static final String PALETTE = "{'minecraft:air':0,'minecraft:stone':1,'minecraft:oak_planks':2}";
    /**
     * The same three states in the same index order as PALETTE, for the formats that list states
     * in an array.
     */
    private static final String STATES = "[{Name:'minecraft:air'},{Name:'minecraft:stone'},{Name:'minecraft:oak_planks'}]";
    /**
     * Cell i sits at x = i % 3 and z = i / 3: z=0 holds stone, planks, stone, and z=1 holds air,
     * planks, stone.
     */
    private static final byte[] CELLS = {1, 2, 1, 0, 2, 1};

    @Test
    void eachFormatLoadsIntoThePreview(@TempDir Path game) throws Exception {
        Path schematics = game.resolve("schematics");
        writeEachFormat(schematics);
        // The third palette entry is not a registered block, so clicking this file opens Resolve
        // Import before any preview.
        write(schematics, "gizmo.schem", spongeV3("{'minecraft:air':0,'minecraft:stone':1,'othermod:gizmo':2}"));
        Files.writeString(schematics.resolve("town.sslayout.json"), "{\"schema\":2,\"name\":\"Town\",\"pieces\":"
                + "[{\"id\":\"wall\",\"path\":\"v2.schem\",\"fingerprint\":\"\",\"size\":[3,2,1]}],"
                + "\"placements\":[[0,0,0,0,0,0],[0,1,0,5,0,0]]}");
        List<String> files = List.of("v1.schem", "v2.schem", "v3.schem", "old.schematic", "house.litematic", "tower.nbt");
        List<String> lines = new ArrayList<>();
        // For each file the script opens the menu, clicks the row, dumps the screen, then reopens
        // the library for the next click, so dump i belongs to files.get(i).
        for (String file : files) lines.addAll(List.of("key menu", "click " + file, "screen", "key menu", "click Schematic Library"));
        // Stone is picked as the replacement for the unknown block. The layout desk then builds
        // Town, and "until" waits for the generated file to be previewed.
        lines.addAll(List.of("click gizmo.schem", "click Search blocks", "type stone", "click Search", "click block.minecraft.stone", "screen",
                "key menu", "click Schematic Library", "click Layout: town", "click Done",
                "until Preview: generated/Town/latest.schem", "screen"));
        String out = Play.run(game.resolve("world"), lines.toArray(String[]::new)).out();

        for (int i = 0; i < files.size(); i++) {
            String shown = after(out, "screen", i);
            assertTrue(shown.contains("hud \"Preview: " + files.get(i) + "\""), shown);
        }
        assertTrue(after(out, "click gizmo.schem", 0).contains("[screen] Resolve Import"));
        assertTrue(after(out, "screen", files.size()).contains("hud \"Preview: gizmo.schem\""));
        assertTrue(after(out, "screen", files.size() + 1).contains("hud \"Preview: generated/Town/latest.schem\""));
        // The generated layout is written out as a real schematic under generated/Town.
        assertTrue(Files.isRegularFile(schematics.resolve("generated/Town/latest.schem")));
    }

    /** One blueprint of each format the library reads, and a folder holding one more. */
    static void writeEachFormat(Path schematics) throws IOException {
        // Version 1 has no DataVersion and uses TileEntities instead of BlockEntities.
        CompoundTag v1 = parse("{Version:1,Width:3s,Height:1s,Length:2s,PaletteMax:3,Palette:" + PALETTE + ",TileEntities:[]}");
        v1.putByteArray("BlockData", CELLS);
        write(schematics, "v1.schem", v1);
        write(schematics, "v2.schem", spongeV2());
        write(schematics, "v3.schem", spongeV3(PALETTE));
        CompoundTag legacy = parse("{Width:3s,Height:1s,Length:2s,Materials:'Alpha',Entities:[],TileEntities:[]}");
        // The legacy format stores numeric ids and data values, one byte per cell in the order of
        // CELLS; Data stays all zero.
        legacy.putByteArray("Blocks", new byte[] {1, 5, 1, 0, 5, 1});
        legacy.putByteArray("Data", new byte[CELLS.length]);
        write(schematics, "old.schematic", legacy);
        CompoundTag litematic = parse("{Version:6,SubVersion:1,MinecraftDataVersion:4556,Regions:{house:{Position:{x:0,y:0,z:0},"
                + "Size:{x:3,y:1,z:2},BlockStatePalette:" + STATES + ",TileEntities:[],Entities:[]}}}");
        long packed = 0;
        // The litematic packs each cell into 2 bits of a long, cell i at bit 2i; two bits are
        // enough for three palette entries. For example, cell 1 holds 2, so bits 2–3 read 10; all
        // six cells use 12 bits of a single long.
        for (int i = 0; i < CELLS.length; i++) packed |= (long) CELLS[i] << (i * 2);
        litematic.getCompoundOrEmpty("Regions").getCompoundOrEmpty("house").putLongArray("BlockStates", new long[] {packed});
        write(schematics, "house.litematic", litematic);
        // The structure format lists only the non-air blocks by [x,y,z], so cell (0,0,1) is left
        // out.
        write(schematics, "tower.nbt", parse("{DataVersion:4556,size:[3,1,2],palette:" + STATES + ",entities:[],blocks:["
                + "{pos:[0,0,0],state:1},{pos:[1,0,0],state:2},{pos:[2,0,0],state:1},{pos:[1,0,1],state:2},{pos:[2,0,1],state:1}]}"));
        // A subfolder, so the listing has a folder row to open.
        write(schematics.resolve("village"), "hut.schem", spongeV2());
    }

    static CompoundTag spongeV2() {
        CompoundTag root = parse("{Version:2,DataVersion:4556,Width:3s,Height:1s,Length:2s,PaletteMax:3,Palette:" + PALETTE + ",BlockEntities:[]}");
        root.putByteArray("BlockData", CELLS);
        return root;
    }

    /**
     * Sponge v3 nests everything under Schematic and Blocks. The palette is a parameter so a test
     * can slip in an unknown block.
     */
    private static CompoundTag spongeV3(String palette) {
        CompoundTag root = parse("{Schematic:{Version:3,DataVersion:4556,Width:3s,Height:1s,Length:2s,Blocks:{Palette:" + palette + ",BlockEntities:[]}}}");
        root.getCompoundOrEmpty("Schematic").getCompoundOrEmpty("Blocks").putByteArray("Data", CELLS);
        return root;
    }

    static void write(Path folder, String name, CompoundTag root) throws IOException {
        // The folder is created first, so any nested path can be written to; the output is
        // gzip-compressed NBT.
        NbtIo.writeCompressed(root, Files.createDirectories(folder).resolve(name));
    }

    private static CompoundTag parse(String snbt) {
        try {
            return TagParser.parseCompoundFully(snbt);
        } catch (Exception e) {
            // A parse failure is rethrown with the SNBT text as its message.
            throw new IllegalArgumentException(snbt, e);
        }
    }

    /** What the program printed for the {@code index}-th (from 0) input line {@code line}, up to the next line. */
    static String after(String out, String line, int index) {
        int at = -1;
        for (int i = 0; i <= index; i++) {
            // Each search starts one past the previous hit, so index 1 finds the second echo, not
            // the first again.
            at = out.indexOf("> " + line + System.lineSeparator(), at + 1);
            assertTrue(at >= 0, "no line " + line + " #" + index);
        }
        int start = out.indexOf(System.lineSeparator(), at) + System.lineSeparator().length();
        // The search starts at the newline that ends the echo line, so an echo that follows at
        // once gives an empty result rather than running into the next block.
        int end = out.indexOf(System.lineSeparator() + "> ", start - System.lineSeparator().length());
        // Without a later echo the rest of the output is returned; otherwise the result keeps its
        // trailing line separator.
        return out.substring(start, end < 0 ? out.length() : end + System.lineSeparator().length());
    }
}
