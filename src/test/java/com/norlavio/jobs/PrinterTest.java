package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The printer placed, opened, bound to the preview, configured, pulsed by redstone, building from a chest, paused and stopped. */
class PrinterTest {
    @Test
    void printerBuildsThePreviewFromAChest(@TempDir Path game) throws Exception {
        // Two stone blocks in a row.
        PlacementToolsTest.schematic(game, "pillar.schem", "{Schematic:{Version:3,DataVersion:4556,Width:2s,Height:1s,"
                + "Length:1s,Blocks:{Palette:{\"minecraft:stone\":0},Data:[B;0b,0b]}}}");

        // The chest holds 5 stone, more than the 2 the preview needs.
        String out = Play.run(game.resolve("world"),
                "give norlavio:printer", "use 0 -61 0",
                "setblock 2 -60 2 minecraft:chest", "put 2 -60 2 minecraft:stone 5",
                "key menu", "click pillar.schem", "until Preview: pillar.schem", "use 4 -61 0",
                // Bind waits for the list of the preview's materials to be counted.
                "use 0 -60 0", "until Owner: Player", "screen", "until !\"Bind preview\" at 485,281 size 145x20 inactive",
                "click Bind", "until Printer bound", "screen",
                // Advance mode without a spacing is refused; then repeat in place, twice at most.
                "click Mode: once", "click Mode: repeat in place", "click Save settings", "screen",
                "click Mode: once", "click Batch limit", "type 2", "click Save settings", "screen",
                "escape", "mode survival", "setblock 1 -60 0 minecraft:redstone_block",
                "use 0 -60 0", "until Status: Waiting for changes", "screen", "click Pause", "screen", "click Stop", "screen",
                "block 4 -60 0", "block 5 -60 0").out();

        // The printer screen opens between anchoring the preview and Bind.
        String opened = between(out, "> use 4 -61 0", "> click Bind");
        assertTrue(opened.contains("[screen] Schematic Printer") && opened.contains("\"Owner: Player\""));
        assertTrue(between(out, "> click Bind", "> click Mode").contains("[chat] Printer bound to pillar.schem"));
        // Advance mode with no spacing is refused in the status line.
        assertTrue(between(out, "> click Mode: repeat in place", "> click Mode: once").contains("Status: Advance mode needs a spacing"));
        String configured = between(out, "> type 2", "> escape");
        // The batch limit of 2 shows as "Built 0 of 2".
        assertTrue(configured.contains("Mode: repeat in place") && configured.contains("Built 0 of 2"));
        // The preview is anchored at 4, -60, 0, so its two stones go at x 4 and 5.
        assertTrue(between(out, "> block 4 -60 0", "> block 5").contains("Block{minecraft:stone}"));
        // The block checks are the last commands, so the server's stop bounds the text.
        assertTrue(between(out, "> block 5 -60 0", "Server stopping").contains("Block{minecraft:stone}"));
        String reopened = between(out, "> use 0 -60 0", "> click Pause");
        // After the redstone block beside the printer, one of the two builds is done.
        assertTrue(reopened.contains("\"Status: Waiting for changes\"") && reopened.contains("\"Built 1 of 2\""));
        assertTrue(between(out, "> click Pause", "> click Stop").contains("Status: Paused"));
        assertTrue(between(out, "> click Stop", "Server stopping").contains("Status: Stopped"));
    }

    /** What was printed from the last {@code from} to the {@code to} that follows it. */
    private static String between(String out, String from, String to) {
        // Taken from the last "from", since "> use 0 -60 0" appears twice. A missing "to" makes
        // substring throw and fails the test.
        int start = out.lastIndexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }
}
