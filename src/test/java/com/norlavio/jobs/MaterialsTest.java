package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Materials screen lists what the preview needs against the inventory and a nearby chest; a row pinned
 * shows in the shopping list; the source mode, a substitution, a protected slot and a skipped block change the list;
 * a preset saves.
 */
class MaterialsTest {
    @TempDir
    Path game;

    /** A 3 x 1 x 2 hut: stone, stone, planks / planks, air, stone. */
    static void writeHut(Path game) throws Exception {
        // Sponge v2 data runs x fastest, then z: row z0 is 1,1,2 and row z1 is 2,0,1. That needs 3
        // stone and 2 planks, the "of 3" and "of 2" below.
        PlacementToolsTest.schematic(game, "hut.schem", "{Version:2,DataVersion:4556,Width:3s,Height:1s,Length:2s,"
                + "PaletteMax:3,Palette:{'minecraft:air':0,'minecraft:stone':1,'minecraft:oak_planks':2},"
                + "BlockData:[B;1b,1b,2b,2b,0b,1b]}");
    }

    @Test
    void listCountsInventoryAndChestAndFollowsTheChoices() throws Exception {
        writeHut(game);
        // The server refuses a recount within 250 ms of the last one, hence the waits before each change; each count
        // is awaited. The slot buttons have no label: "click" alone presses the first, slot 0, which holds the cobblestone.
        String out = Play.run(game.resolve("world"), "mode survival", "give cobblestone 5", "give stone 2",
                "setblock 2 -60 1 chest", "put 2 -60 1 oak_planks 4",
                "key menu", "click hut.schem", "use 4 -61 4", "key menu", "click Materials", "until \"Ready\"", "screen",
                "wait 0.3", "click Inventory and containers", "until \"Ready\"",
                "wait 0.3", "click Containers", "until \"Ready\"", "screen",
                "wait 0.3", "click Inventory", "until \"Ready\"",
                "wait 0.3", "click block.minecraft.stone:", "until \"Ready\"", "escape", "escape", "screen",
                "wait 0.3", "key menu", "click Materials", "until \"Ready\"", "click Swap blocks", "click Search", "type cobble",
                "click block.minecraft.stone × 3", "wait 0.3", "click block.minecraft.cobblestone", "until \"Ready\"", "screen",
                "wait 0.3", "click Protected slots", "click", "click Done", "until \"Ready\"", "screen",
                "wait 0.3", "click Skip Blocks", "click block.minecraft.oak_planks × 2", "click Done", "until \"Ready\"", "screen",
                "click Swap blocks", "click Swap Presets", "click Save", "screen",
                "click Preset name", "type stone-to-cobble", "click Save", "screen").out();

        // shown[n] is what followed the nth "screen" command; shown[0] is everything before the
        // first.
        String[] shown = out.split("> screen");
        // 3 stone are needed and only 2 were given, so 1 is missing. The chest's 4 planks cover
        // the 2 needed.
        assertTrue(shown[1].contains("\"[ ] block.minecraft.stone: 1 missing of 3 (2 available)\""));
        assertTrue(shown[1].contains("\"[ ] block.minecraft.oak_planks: 0 missing of 2 (4 available)\""));
        assertTrue(shown[1].contains("Using block.minecraft.chest at 2, -60, 1"));
        // After two presses of the source button the chest's planks no longer count.
        assertTrue(shown[2].contains("\"[ ] block.minecraft.oak_planks: 2 missing of 2 (0 available)\""));
        // Clicking the stone row pinned it; the HUD lists the 1 stone still missing.
        assertTrue(shown[3].contains("hud \"Shopping list\""));
        assertTrue(shown[3].contains("hud \"1 × block.minecraft.stone\""));
        // With stone swapped for cobblestone, the 5 cobblestone in hand cover all 3, and no stone
        // row is left.
        assertTrue(shown[4].contains("\"[ ] block.minecraft.cobblestone: 0 missing of 3 (5 available)\""));
        assertFalse(shown[4].contains("block.minecraft.stone:"));
        // Slot 0 holds the cobblestone, so once it is protected its 5 count for nothing.
        assertTrue(shown[5].contains("\"[ ] block.minecraft.cobblestone: 3 missing of 3 (0 available)\""));
        assertFalse(shown[6].contains("oak_planks"));
        // The first Save is pressed with no preset name typed, and it fails.
        assertTrue(shown[7].contains("The preset could not be read or written."));
        assertTrue(shown[8].contains("Preset saved."));
        assertTrue(Files.readString(game.resolve("config/norlavio/presets/stone-to-cobble.json"))
                .contains("\"minecraft:stone\": \"minecraft:cobblestone\""));
    }
}
