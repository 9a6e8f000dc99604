package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A data pack locks castles/*; the grant a previous run saved in unlocks.json opens one castle again.
 * The library shows what the lock snapshot the player receives leaves visible.
 */
class BlueprintLocksTest {
    @Test
    void packLocksAndSavedGrantsDecideWhatTheLibraryShows(@TempDir Path game) throws Exception {
        Path world = game.resolve("world");
        Path pack = world.resolve("datapacks/castle_lock/data/example/norlavio/locked_blueprints/castles.json");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, "{\"locked\": [\"castles/*\"]}");
        // An offline player's UUID is derived from "OfflinePlayer:" plus the name, so this key
        // matches the player the run logs in as.
        String player = "player:" + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(world.resolve("data/norlavio"));
        Files.writeString(world.resolve("data/norlavio/unlocks.json"),
                "{\"schema\": 1, \"grants\": {\"" + player + "\": [\"castles/keep.schem\"]}}");
        // A 1 x 1 x 1 schematic holding one stone block, reused for all three files.
        CompoundTag stone = TagParser.parseCompoundFully("{Schematic:{Version:3,DataVersion:4556,Width:1s,Height:1s,Length:1s,"
                + "Blocks:{Palette:{\"minecraft:stone\":0},Data:[B;0]}}}");
        Files.createDirectories(game.resolve("schematics/castles"));
        for (String file : new String[] {"stone.schem", "castles/keep.schem", "castles/wall.schem"}) {
            LibraryLoadTest.write(game.resolve("schematics"), file, stone);
        }

        // The "until" step waits until keep.schem no longer appears, so the final screen dump
        // already reflects the lock.
        Play.Run run = Play.run(world, "/norlavio unlocks Player", "key menu", "click castles", "screen",
                "/norlavio lock Player castles/keep.schem", "until !\"keep.schem\"", "screen");

        assertTrue(run.out().contains("[chat] Player: 1 locked blueprints (castles/*); unlocked: castles/keep.schem"));
        // Splitting on the lock command separates the screen shown before it from the one shown
        // after.
        String[] screens = run.out().split("> /norlavio lock");
        assertTrue(screens[0].contains("Row \"keep.schem\""));
        // wall.schem stays hidden by the pack lock. keep.schem shows only while the saved grant
        // holds and disappears once the lock removes it.
        assertFalse(screens[0].contains("Row \"wall.schem\""));
        assertFalse(screens[1].contains("Row \"keep.schem\""));
    }
}
