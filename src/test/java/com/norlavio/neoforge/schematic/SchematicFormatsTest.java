/*
 * Builds one small build, five blocks including a chest holding three diamonds, as NBT in each
 * schematic format the loader reads. Each file is written gzip-compressed into a temporary game
 * folder's schematics directory and loaded back through SchematicLoad.read with a
 * SchematicRepository rooted at that folder. Loaded cells are reduced to a map from position to
 * non-empty state and compared with EXPECTED, and the chest's Items list is compared on its own.
 * The second test runs both writers and reads their output the same way. The third spoils inputs
 * one at a time and checks the problem's message key and arguments, or, for an oversized file, the
 * thrown LibraryException.
 */
package com.norlavio.neoforge.schematic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norlavio.neoforge.client.SchematicLoad;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Files of every format, written as each reader expects, load back through the library's load path. */
class SchematicFormatsTest {
    // A 3 x 2 x 4 region (x, y, z); cells run x fastest, then z, then y. Palette: air, stone, stairs, chest, wool, wall torch.
    private static final int W = 3, H = 2, L = 4;
    /**
     * Palette index per cell, read by every builder below; zero is air, which is left out of
     * EXPECTED and of the structure format's block list.
     */
    private static final int[] CELLS = new int[W * H * L];
    /**
     * Entries sit at the indices CELLS uses, 0 to 5. The Litematica and structure builders take
     * this list as is, while spongePalette turns it into the name-to-index compound Sponge files
     * hold.
     */
    private static final String PALETTE = "[{Name:'minecraft:air'},{Name:'minecraft:stone'},"
            + "{Name:'minecraft:oak_stairs',Properties:{facing:'east',half:'top'}},"
            + "{Name:'minecraft:chest',Properties:{facing:'west'}},{Name:'minecraft:red_wool'},"
            + "{Name:'minecraft:wall_torch',Properties:{facing:'east'}}]";
    /**
     * The chest's contents, written into every format's chest entity and compared through items().
     */
    private static final String ITEMS = "[{Slot:0b,id:'minecraft:diamond',count:3}]";
    /**
     * Equals at(21), the one chest cell: 21 % 3 = 0, 21 / 12 = 1, 21 / 3 % 4 = 3.
     */
    private static final BlockPos CHEST = new BlockPos(0, 1, 3);
    /**
     * Position to state for the five non-air cells, filled by the static block; the states carry
     * the properties the palette text names, so a loader that drops a property fails equality.
     */
    private static final Map<BlockPos, BlockState> EXPECTED = new HashMap<>();

    static {
        // Indexed like PALETTE; slot 0 stays null because air cells never reach EXPECTED.
        BlockState[] states = {null, state("stone"),
                state("oak_stairs").setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP),
                state("chest").setValue(ChestBlock.FACING, Direction.WEST), state("red_wool"),
                state("wall_torch").setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)};
        // Cell 21 is the one whose 3 packed bits span two longs in Litematica's array.
        CELLS[0] = 1; CELLS[5] = 2; CELLS[13] = 4; CELLS[21] = 3; CELLS[9] = 5;
        // For example, cell 5 becomes (2, 0, 1) with east-facing top-half stairs, and cell 9
        // becomes (0, 0, 3) with the east-facing wall torch.
        for (int i = 0; i < CELLS.length; i++) if (CELLS[i] != 0) EXPECTED.put(at(i), states[CELLS[i]]);
    }

    /**
     * JUnit gives each test a fresh folder, used as the game directory whose schematics subfolder
     * holds every file written here.
     */
    @TempDir
    Path game;

    @Test
    void everyFormatLoadsTheBlocksPutInIt() throws IOException {
        // The four modern formats get the same cells; the Litematica array packs 3 bits per cell,
        // enough for palette indices up to 7.
        Map<String, CompoundTag> files = Map.of("v2.schem", spongeV2(CELLS), "v3.schem", spongeV3(PALETTE, CELLS),
                "house.litematic", litematic(pack(CELLS, 3)), "house.nbt", structure(4556));
        for (var file : files.entrySet()) {
            // load fails the test if the read reports any import problem.
            SchematicData data = load(file.getKey(), file.getValue());
            assertEquals(EXPECTED, blocks(data), file.getKey());
            // Items are checked apart because blocks() keeps only states, and each format stores
            // the chest's data under its own keys.
            assertEquals(items(), cell(data, CHEST).data().get("Items"), file.getKey());
        }

        // Legacy files carry a numeric id and a metadata byte per cell, in the same cell order;
        // only cells 0, 5 and 13 are set.
        byte[] ids = new byte[CELLS.length], meta = new byte[CELLS.length];
        // Id 17 with metadata 2 and id 35 with metadata 14 must come back as birch_log and
        // red_wool, so the metadata has to reach the mapping.
        ids[0] = 1; ids[5] = 17; meta[5] = 2; ids[13] = 35; meta[13] = 14;
        assertEquals(Map.of(at(0), state("stone"), at(5), state("birch_log"), at(13), state("red_wool")),
                blocks(load("old.schematic", legacy(ids, meta))));
    }

    @Test
    void writtenSchematicsLoadBack() throws IOException {
        // A capture from (10, 64, -5) to (12, 65, -2) around an origin one block east of its corner.
        var capture = new SpongeSchematicWriter(new BlockPos(10, 64, -5), new BlockPos(12, 65, -2), new BlockPos(11, 64, -5), 4556);
        // local(i) gives positions relative to the capture corner, the frame EXPECTED uses; cells
        // missing from EXPECTED are written as air.
        for (int i = 0; i < capture.volume(); i++) capture.append(EXPECTED.getOrDefault(capture.local(i), state("air")));
        Files.write(file("capture.schem"), SpongeSchematicWriter.compress(capture.finish()));
        Map<BlockPos, BlockState> shifted = new HashMap<>();
        // Loaded positions are relative to the origin, one block east of the corner, so stone
        // written at (0, 0, 0) reads back at (-1, 0, 0).
        EXPECTED.forEach((pos, state) -> shifted.put(pos.offset(-1, 0, 0), state));
        assertEquals(shifted, blocks(read("capture.schem", null).original()));

        // A layout leaves the cells no piece filled out of the blueprint.
        var layout = new LayoutSchematicWriter(BlockPos.ZERO, new BlockPos(W - 1, H - 1, L - 1), 1);
        // Only the five placed blocks are passed, the chest with its entity tag; the 19 air cells
        // are never given.
        EXPECTED.forEach((pos, state) -> layout.block(pos, state,
                pos.equals(CHEST) ? parse("{id:'minecraft:chest',Items:" + ITEMS + "}") : null, 0));
        Files.write(file("latest.schem"),
                LayoutSchematicWriter.compress(layout.finish(BlockPos.ZERO, parse("{Name:'Town'}"))));
        SchematicData data = read("latest.schem", null).original();
        // Equal sizes show the read yields no cells at all for unfilled positions, not even air
        // cells that blocks() would drop.
        assertEquals(EXPECTED.size(), data.cells().size());
        assertEquals(EXPECTED, blocks(data));
        assertEquals(items(), cell(data, CHEST).data().get("Items"));
    }

    @Test
    void faultsAreReportedAsImportProblems() throws IOException {
        // An unknown block (here a misspelt vanilla id) is the problem the resolution screen shows; the chosen
        // replacement then loads.
        CompoundTag unknown = spongeV3(PALETTE.replace("minecraft:red_wool", "minecraft:stoone"), CELLS);
        // A first read without choices returns the problem together with the choices used to
        // resolve it.
        SchematicLoad.Loaded first = write("typo.schem", unknown, null);
        assertProblem(first, "unknown_block", "minecraft:stoone");
        // Maps the unknown id to red_wool, so the second read matches EXPECTED exactly.
        ImportChoices chosen = first.choices().choose(Identifier.parse("minecraft:stoone"),
                new ImportChoices.Choice(Identifier.withDefaultNamespace("red_wool"), false));
        assertEquals(EXPECTED, blocks(read("typo.schem", chosen).original()));
        // A listed property keeps to its listed values.
        assertProblem(write("up.schem", spongeV3(PALETTE.replace("facing:'east'}}]", "facing:'up'}}]"), CELLS), null),
                "invalid_property", "minecraft:wall_torch", "facing", "up");

        // BlockData cut to 20 of the 24 bytes needed, so the reader runs out before the last four
        // cells.
        CompoundTag shortData = spongeV2(CELLS);
        shortData.putByteArray("BlockData", Arrays.copyOf(varints(CELLS), 20));
        assertProblem(write("short.schem", shortData, null), "malformed", "truncated varint data");

        // One long holds 21 three-bit cells; 24 cells need (24 * 3 + 63) / 64 = 2.
        assertProblem(write("short.litematic", litematic(new long[1]), null), "malformed", "packed block array length");

        byte[] ids = new byte[CELLS.length];
        // Id 253 with metadata 0 must fail the legacy mapping; the expected arguments are the id,
        // the metadata and "?".
        ids[0] = (byte) 253;
        assertProblem(write("odd.schematic", legacy(ids, new byte[CELLS.length]), null), "legacy_mapping", 253, 0, "?");

        // A DataVersion of 99 999 must count as too new and be reported with that number.
        assertProblem(write("future.nbt", structure(99_999), null), "future_version", 99_999);

        // setLength makes the file one byte over 64 MiB without writing content; the read must
        // reject it with reason file_limit by throwing LibraryException rather than returning a
        // problem.
        try (var huge = new RandomAccessFile(file("huge.schem").toFile(), "rw")) {
            huge.setLength(64L * 1024 * 1024 + 1);
        }
        var tooBig = assertThrows(SchematicRepository.LibraryException.class, () -> read("huge.schem", null));
        assertEquals("file_limit", tooBig.reason);
    }

    /**
     * Sponge version 2: palette, BlockData and block entities sit at the root, and the chest's
     * Items sit directly on its entity beside Pos and Id.
     */
    private static CompoundTag spongeV2(int[] cells) {
        CompoundTag root = parse("{Version:2,DataVersion:4556,Width:3s,Height:2s,Length:4s,PaletteMax:6,"
                + "BlockEntities:[{Pos:[I;0,1,3],Id:'minecraft:chest',Items:" + ITEMS + "}]}");
        root.put("Palette", spongePalette(PALETTE));
        root.putByteArray("BlockData", varints(cells));
        return root;
    }

    /**
     * Sponge version 3: everything nests under Schematic and Blocks, and block-entity fields go
     * under Data; the palette text is a parameter so a test can alter one entry.
     */
    private static CompoundTag spongeV3(String palette, int[] cells) {
        CompoundTag root = parse("{Schematic:{Version:3,DataVersion:4556,Width:3s,Height:2s,Length:4s,"
                + "Blocks:{BlockEntities:[{Pos:[I;0,1,3],Id:'minecraft:chest',Data:{Items:" + ITEMS + "}}]}}}");
        CompoundTag blocks = root.getCompoundOrEmpty("Schematic").getCompoundOrEmpty("Blocks");
        blocks.put("Palette", spongePalette(palette));
        blocks.putByteArray("Data", varints(cells));
        return root;
    }

    /**
     * Litematica: one region named house at the origin, with the palette as a list of states and
     * block entities placed by x, y, z; the packed array is a parameter so a test can pass a short
     * one.
     */
    private static CompoundTag litematic(long[] packed) {
        CompoundTag root = parse("{Version:6,SubVersion:1,MinecraftDataVersion:4556,Regions:{house:{"
                + "Position:{x:0,y:0,z:0},Size:{x:3,y:2,z:4},BlockStatePalette:" + PALETTE + ","
                + "TileEntities:[{x:0,y:1,z:3,id:'minecraft:chest',Items:" + ITEMS + "}],Entities:[]}}}");
        root.getCompoundOrEmpty("Regions").getCompoundOrEmpty("house").putLongArray("BlockStates", packed);
        return root;
    }

    /**
     * Structure format: only non-air cells are listed, each with position and palette index, the
     * chest with its nbt tag; the data version is a parameter for the too-new case.
     */
    private static CompoundTag structure(int dataVersion) {
        CompoundTag root = parse("{size:[3,2,4],palette:" + PALETTE + ",entities:[]}");
        root.putInt("DataVersion", dataVersion);
        ListTag blocks = new ListTag();
        for (int i = 0; i < CELLS.length; i++) {
            if (CELLS[i] == 0) continue;
            BlockPos pos = at(i);
            CompoundTag entry = parse("{pos:[" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + "]}");
            entry.putInt("state", CELLS[i]);
            if (pos.equals(CHEST)) entry.put("nbt", parse("{id:'minecraft:chest',Items:" + ITEMS + "}"));
            blocks.add(entry);
        }
        root.put("blocks", blocks);
        return root;
    }

    /**
     * Legacy schematic: parallel byte arrays of block ids and metadata in the cell order CELLS
     * uses.
     */
    private static CompoundTag legacy(byte[] ids, byte[] meta) {
        CompoundTag root = parse("{Width:3s,Height:2s,Length:4s,Materials:'Alpha',Entities:[],TileEntities:[]}");
        root.putByteArray("Blocks", ids);
        root.putByteArray("Data", meta);
        return root;
    }

    /**
     * Builds Sponge's compound from state text to index, each state written as
     * name[key=value,...], or the bare name without properties, so minecraft:stone maps to 1.
     */
    private static CompoundTag spongePalette(String states) {
        CompoundTag palette = new CompoundTag();
        ListTag list = (ListTag) parse("{p:" + states + "}").get("p");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag state = list.getCompoundOrEmpty(i);
            CompoundTag properties = state.getCompoundOrEmpty("Properties");
            // setEmptyValue drops the brackets when no property is added.
            StringJoiner text = new StringJoiner(",", state.getStringOr("Name", "") + "[", "]").setEmptyValue(state.getStringOr("Name", ""));
            for (String key : properties.keySet()) text.add(key + "=" + properties.getStringOr(key, ""));
            palette.putInt(text.toString(), i);
        }
        return palette;
    }

    // Every palette index here is below 128, so each varint is one byte.
    private static byte[] varints(int[] cells) {
        byte[] out = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) out[i] = (byte) cells[i];
        return out;
    }

    /**
     * Packs values low bits first into consecutive longs, letting one value straddle two longs.
     */
    private static long[] pack(int[] cells, int bits) {
        // Rounds up: 24 cells of 3 bits need 72 bits, so 2 longs.
        long[] words = new long[(cells.length * bits + 63) / 64];
        for (int i = 0; i < cells.length; i++) {
            int bit = i * bits;
            // The shift discards bits past bit 63; cell 21 starts at bit 63, so only the low bit
            // of 3 lands in the first long.
            words[bit / 64] |= (long) cells[i] << (bit % 64);
            // Places the discarded high bits at the start of the next long: for cell 21, 3 >>> 1 =
            // 1 goes to bit 0 of the second long.
            if (bit % 64 + bits > 64) words[bit / 64 + 1] |= (long) cells[i] >>> (64 - bit % 64);
        }
        return words;
    }

    private SchematicData load(String name, CompoundTag root) throws IOException {
        SchematicLoad.Loaded loaded = write(name, root, null);
        assertNull(loaded.problem(), name);
        return loaded.original();
    }

    /**
     * Writes gzip-compressed NBT into the schematics folder and reads it back by bare name;
     * choices are null for a first import.
     */
    private SchematicLoad.Loaded write(String name, CompoundTag root, ImportChoices choices) throws IOException {
        NbtIo.writeCompressed(root, file(name));
        return read(name, choices);
    }

    /**
     * Creates the schematics folder when absent, so each write lands there.
     */
    private Path file(String name) throws IOException {
        return Files.createDirectories(game.resolve("schematics")).resolve(name);
    }

    /**
     * The file is named relative to the schematics folder that file() writes into, not by its full
     * path.
     */
    private SchematicLoad.Loaded read(String name, ImportChoices choices) throws IOException {
        return SchematicLoad.read(new SchematicRepository(game), Path.of(name), choices, null);
    }

    /**
     * The message is the translation key norlavio.import.<reason>; arguments must match in number,
     * order and type, so an Integer 253 would not equal a Long 253.
     */
    private static void assertProblem(SchematicLoad.Loaded loaded, String reason, Object... arguments) {
        assertNotNull(loaded.problem(), reason);
        assertEquals("norlavio.import." + reason, loaded.problem().getMessage());
        assertArrayEquals(arguments, loaded.problem().arguments());
    }

    private static Map<BlockPos, BlockState> blocks(SchematicData data) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        // Empty states are dropped, so formats storing every cell compare equal with the structure
        // format, which lists only filled ones.
        for (SchematicData.Cell cell : data.cells()) if (!SchematicData.empty(cell.state())) out.put(cell.position(), cell.state());
        return out;
    }

    private static SchematicData.Cell cell(SchematicData data, BlockPos pos) {
        // Throws NoSuchElementException when no cell has that position.
        return data.cells().stream().filter(cell -> cell.position().equals(pos)).findFirst().orElseThrow();
    }

    private static BlockPos at(int index) {
        // Inverse of the cell order: at(13) = (13 % 3, 13 / 12, 13 / 3 % 4) = (1, 1, 0), the red
        // wool.
        return new BlockPos(index % W, index / (W * L), index / W % L);
    }

    private static BlockState state(String path) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path)).defaultBlockState();
    }

    private static ListTag items() {
        return (ListTag) parse("{Items:" + ITEMS + "}").get("Items");
    }

    private static CompoundTag parse(String snbt) {
        return TagParser.parseCompoundFully(snbt);
    }
}
