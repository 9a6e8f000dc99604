/*
 * Plays one scripted session in @BeforeAll with a chest schematic and an older history record,
 * then has each test read the shared output, log and history files. The script pastes, undoes,
 * pastes again, checks the paste from the History screen, undoes all, and finally views the screen
 * in survival. No test changes these files or strings, so the tests can run in any order.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.schematic.SavedBlockData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Creative screen pastes the preview (blocks, a chest's contents, an entity) and writes a history
 * record; Undo and the History screen restore the level; old history is archived at start. One boot for the class.
 */
class PasteTest {
    /**
     * A name-based UUID of a fixed string, so it is the same on every run; the history folder read
     * by records() is named by it.
     */
    private static final UUID OWNER = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
    /**
     * A fixed id, so the archived record can be found by path.
     */
    private static final UUID OLD = UUID.fromString("11111111-2222-3333-4444-555555555555");

    @TempDir
    static Path game;
    static Path world;
    static String out;
    static String log;

    @BeforeAll
    static void play() throws Exception {
        world = game.resolve("world");
        // Stone at x=0 and a north-facing chest at x=1 holding three diamonds in slot 0, plus an
        // armor stand.
        PlacementToolsTest.schematic(game, "chest.schem", "{Schematic:{Version:3,DataVersion:4556,Width:2s,Height:1s,Length:1s,"
                + "Blocks:{Palette:{'minecraft:stone':0,'minecraft:chest[facing=north]':1},Data:[B;0b,1b],BlockEntities:[{Pos:[I;1,0,0],"
                + "Id:'minecraft:chest',Data:{Items:[{Slot:0b,id:'minecraft:diamond',count:3}]}}]},"
                + "Entities:[{Pos:[0.5d,1.0d,0.5d],Id:'minecraft:armor_stand',Data:{}}]}}");
        // A paste record from an older game version.
        CompoundTag old = new CompoundTag();
        old.putInt("Schema", 7);
        // This DataVersion names the archive folder the record is expected under.
        old.putInt("DataVersion", 3465);
        old.put("Id", Nbt.createUuid(OLD));
        old.put("Owner", Nbt.createUuid(OWNER));
        Path history = Files.createDirectories(world.resolve("data/norlavio/creative/" + OWNER));
        NbtIo.writeCompressed(old, history.resolve(OLD + ".nbt"));

        // The paster refuses a second paste or undo within a second, the history a second request within 250 ms,
        // hence the waits between them.
        Play.Run run = Play.run(world, "key menu", "click chest", "use 10 -61 10", "key menu",
                "click Creative Paste", "click Copy contents", "click Paste", "until Pasted:",
                "block 10 -60 10", "block 11 -60 10",
                "wait 1.1", "click Undo last paste", "until Undone:", "block 11 -60 10",
                "wait 1.1", "click Paste", "until Pasted:", "click Paste History", "until · pasted", "screen",
                "wait 0.3", "click pasted", "until Checked.", "screen", "wait 1.1", "click Undo all",
                "until already undone", "screen", "block 11 -60 10", "mode survival", "escape", "escape", "screen");
        // The paste lands with its anchor at 10, -60, 10, so the chest ends up at 11, -60, 10.
        out = run.out();
        log = run.log();
    }

    @Test
    void pastePlacesBlocksContentsAndEntitiesAndRecordsIt() throws Exception {
        assertTrue(out.contains("[chat] Pasted: 2 blocks changed, 1 entity groups placed, 0 mobs left out."));
        // Stone at the anchor and the chest one block east, matching the schematic's x order.
        assertTrue(out.contains(lines("> block 10 -60 10", "Block{minecraft:stone}", "> block 11 -60 10", "Block{minecraft:chest}")));

        List<CompoundTag> records = records();
        // Two pastes make two records. The older record has been moved away and so is not counted.
        assertEquals(2, records.size());
        for (CompoundTag record : records) {
            assertEquals("chest.schem", record.getStringOr("Name", ""));
            // 10 is NBT's compound type id. "After" is the block data as pasted, so it must still
            // hold the diamonds.
            CompoundTag chest = Nbt.list(record, "BlockData", 10).getCompoundOrEmpty(0).getCompoundOrEmpty("After");
            assertEquals("minecraft:diamond", Nbt.list(chest, "Items", 10).getCompoundOrEmpty(0).getStringOr("id", ""));
            assertEquals("minecraft:armor_stand", Nbt.list(record, "Entities", 10).getCompoundOrEmpty(0).getStringOr("id", ""));
        }
    }

    @Test
    void undoAndTheHistoryScreenRestoreTheLevel() throws Exception {
        // Just after the first undo, the chest's cell is air again.
        assertTrue(out.contains(lines("> block 11 -60 10", "Block{minecraft:air}", "> wait 1.1")));
        // A split with limit -1 keeps trailing empty pieces, so the count of pieces minus one is
        // the number of occurrences: two undo messages.
        assertEquals(2, out.split(Pattern.quote("[chat] Undone: 2 blocks and 1 entity groups restored."), -1).length - 1);
        assertTrue(out.contains("chest.schem · 2 / 1 · pasted\""));
        assertTrue(out.contains("chest.schem · 2 / 1 · undone\""));
        assertTrue(out.contains("text \"Can undo 2 blocks and 1 entity groups; 0 changed since.\""));
        assertTrue(out.contains("text \"This paste was already undone.\""));
        assertTrue(out.contains(lines("> block 11 -60 10", "Block{minecraft:air}", "> mode survival")));
        // Both pastes end with the status UNDONE.
        for (CompoundTag record : records()) assertEquals("UNDONE", record.getStringOr("Status", ""));
    }

    @Test
    void survivalPlayersAreNotOfferedPasteOrUndo() {
        // The last dump is taken after the switch to survival and two escapes.
        String survival = out.substring(out.lastIndexOf("> screen"));
        assertTrue(survival.contains("IconButton \"Paste\" at 325,150 size 150x20 inactive"));
        assertTrue(survival.contains("IconButton \"Undo last paste\" at 485,150 size 150x20 inactive"));
    }

    @Test
    void historyOfAnOlderGameVersionIsArchivedAtStart() {
        // The archive path is built from the record's DataVersion, its owner and its id.
        assertTrue(Files.isRegularFile(world.resolve("data/norlavio/creative-archive/3465/" + OWNER + "/" + OLD + ".nbt")));
        assertFalse(Files.exists(world.resolve("data/norlavio/creative/" + OWNER + "/" + OLD + ".nbt")));
        assertTrue(log.contains("Paste history from an older game version: 1 archived"));
    }

    @Test
    void signTextThatRunsACommandNeedsAnOperator() throws Exception {
        // A sign keeps its text as components, click events inside.
        assertTrue(SavedBlockData.requiresOperator(TagParser.parseCompoundFully("{id:'minecraft:oak_sign',front_text:{messages:["
                + "{text:'Go',click_event:{action:'run_command',command:'/time set day'}},'','','']}}")));
        assertFalse(SavedBlockData.requiresOperator(TagParser.parseCompoundFully("{id:'minecraft:oak_sign',front_text:{messages:["
                + "{text:'Go',click_event:{action:'suggest_command',command:'/time set day'}},'','','']}}")));
    }

    private static String lines(String... lines) {
        // Joined with the platform separator, to match the program's output across lines.
        return String.join(System.lineSeparator(), lines);
    }

    private static List<CompoundTag> records() throws Exception {
        try (Stream<Path> files = Files.list(world.resolve("data/norlavio/creative/" + OWNER))) {
            // Only .nbt files are read. The checked exception is wrapped so the read can run
            // inside the stream.
            return files.filter(file -> file.toString().endsWith(".nbt")).map(file -> {
                try {
                    return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        }
    }
}
