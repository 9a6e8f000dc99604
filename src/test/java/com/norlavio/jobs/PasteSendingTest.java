package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: with schematicSending=operators an operator pastes; once no longer one, the Creative screen refuses. */
class PasteSendingTest {
    @Test
    void onlyOperatorsPasteWhenThePolicySaysSo(@TempDir Path game) throws Exception {
        Path world = game.resolve("world");
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/norlavio-server.properties"), "schematicSending=operators\n");
        PlacementToolsTest.schematic(game, "stone.schem", "{Schematic:{Version:3,DataVersion:4556,Width:1s,Height:1s,Length:1s,"
                + "Blocks:{Palette:{'minecraft:stone':0},Data:[B;0b]}}}");

        String out = Play.run(world, "key menu", "click stone", "use 10 -61 10", "key menu",
                "click Creative Paste", "click Paste", "wait 1.1", "block 10 -60 10",
                "deop", "screen", "click Paste", "wait 1.1").out();

        assertTrue(out.contains("[chat] Pasted: 1 blocks changed"));
        assertTrue(out.contains("> block 10 -60 10" + System.lineSeparator() + "Block{minecraft:stone}"));
        String refused = out.substring(out.indexOf("> deop"));
        assertTrue(refused.contains("IconButton \"Paste\" at 325,150 size 150x20 inactive"));
        assertFalse(refused.contains("[chat]"));
        try (Stream<Path> files = Files.walk(world.resolve("data/norlavio/creative"))) {
            assertEquals(1, files.filter(file -> file.toString().endsWith(".nbt")).count());
        }
    }
}
