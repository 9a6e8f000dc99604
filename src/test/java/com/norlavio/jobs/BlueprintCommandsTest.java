/*
 * Runs one in-process game session through Play.run, feeding the commands in order, then checks
 * the chat replies and the saved unlocks.json. The outcome depends on that order: grants made
 * while the player is an operator are followed by the same command after deop.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /norlavio commands, as an operator and then as a player who is not one. */
class BlueprintCommandsTest {
    @Test
    void operatorsGrantAndTakeUnlocksOthersAreRefused(@TempDir Path game) throws Exception {
        Path world = game.resolve("world");
        Play.Run run = Play.run(world, "/norlavio report",
                "/norlavio unlock Player castles/*", "/norlavio unlock Player Castles/*", "/norlavio unlock Player a/../b",
                "team red", "/norlavio unlock team red towers/*", "/norlavio unlocks Player",
                "/norlavio lock Player castles/*", "/norlavio lock Player castles/*",
                "deop", "/norlavio unlock Player castles/*", "/norlavio report");
        String out = run.out();

        assertTrue(out.contains("[chat] Report problems with Simple Schematics here: https://"));
        assertTrue(out.contains("[chat] Unlocked castles/* for Player (1 changed)."));
        assertTrue(out.contains("[chat] Player already has castles/* unlocked."));
        assertTrue(out.contains("[chat] a/../b is not a valid blueprint id or pattern."));
        assertTrue(out.contains("[chat] Unlocked towers/* for red (1 changed)."));
        assertTrue(out.contains("[chat] Player: 0 locked blueprints (none); unlocked: castles/*, towers/*"));
        assertTrue(out.contains("[chat] Locked castles/* for Player (1 changed)."));
        assertTrue(out.contains("[chat] Player has no unlock for castles/*."));
        // Everything after "> deop" is the non-operator part. There the unlock is rejected while
        // the command is parsed, yet report still answers.
        String refused = out.substring(out.indexOf("> deop"));
        assertTrue(refused.contains("[chat] Incorrect argument for command at position 9: norlavio <--[HERE]"));
        assertTrue(refused.contains("[chat] Report problems with Simple Schematics here: https://"));
        // The file is compared as parsed JSON, so key order and whitespace do not matter. After
        // the lock only team red's grant remains.
        assertEquals(JsonParser.parseString("{schema:1,grants:{'team:red':['towers/*']}}"),
                JsonParser.parseString(Files.readString(world.resolve("data/norlavio/unlocks.json"))));
    }
}
