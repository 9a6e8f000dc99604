/*
 * Writes two schematics and uses the layout desk to add both, have a duplicate refused, rename the
 * layout to Town, save it and wait for the built preview. Tool key presses then pick the first
 * piece by right-click and raise it with step_up, and the run waits for the rebuild. The checks
 * cover the saved layout JSON, the HUD lines, and the block counts and positions in the built
 * schematic.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlavio.Play;
import com.norlavio.neoforge.client.SchematicLoad;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two blueprints placed on the desk, saved, built into one schematic shown in the preview; the PIECE tool raises one. */
class LayoutDeskTest {
    // Both 2 x 2 on the ground: a stone tower 3 high and a planks floor 1 high.
    static final String TOWER = "{Version:2,DataVersion:4556,Width:2s,Height:3s,Length:2s,PaletteMax:1,BlockEntities:[],"
            + "Palette:{'minecraft:stone':0},BlockData:[B;0b,0b,0b,0b,0b,0b,0b,0b,0b,0b,0b,0b]}";
    /**
     * BlockData holds one palette index per cell, Width times Height times Length entries: 2 x 3 x
     * 2 = 12 for the tower and 2 x 1 x 2 = 4 for the floor. These are the counts expected below.
     */
    static final String FLOOR = "{Version:2,DataVersion:4556,Width:2s,Height:1s,Length:2s,PaletteMax:1,BlockEntities:[],"
            + "Palette:{'minecraft:oak_planks':0},BlockData:[B;0b,0b,0b,0b]}";

    @Test
    void piecesAreSavedBuiltShownAndMovedByThePieceTool(@TempDir Path game) throws Exception {
        PlacementToolsTest.schematic(game, "tower.schem", TOWER);
        PlacementToolsTest.schematic(game, "floor.schem", FLOOR);
        // The zero-length drag clicks the name field, and ten backspaces clear it before Town is
        // typed. The script depends on the tool cycle: five tool presses before the pick, then
        // three more before step_up.
        String out = Play.run(game.resolve("world"),
                "key menu", "click Layout desk",
                "click Add pieces", "click floor.schem", "click tower.schem", "click Add (2)",
                "drag 40 38 300 200", "drag 40 68 400 200",      // each palette row dropped on the map
                "click Add pieces", "click floor.schem", "click Add (1)", "screen", // already there: refused
                "drag 196 14 196 14", "backspace", "backspace", "backspace", "backspace", "backspace", "backspace",
                "backspace", "backspace", "backspace", "backspace", "type Town",
                "click Save", "click Done", "until Preview: generated/Town/latest.schem",
                // The first piece dropped lies where the player stood, 5 blocks south.
                "key tool", "key tool", "key tool", "key tool", "key tool", "use 0 -61 5", "screen",
                "key tool", "key tool", "key tool", "key step_up", "until !Rebuilding the layout", "screen").out();

        assertTrue(out.contains("text \"1 already in the layout\""), out);
        assertTrue(out.contains("hud \"Preview: generated/Town/latest.schem\""), out);

        // The layout is saved next to the schematics as Town.sslayout.json, with a pieces array
        // and a placements array.
        JsonObject layout = JsonParser.parseString(Files.readString(game.resolve("schematics/Town.sslayout.json"))).getAsJsonObject();
        assertEquals("Town", layout.get("name").getAsString());
        assertEquals(2, layout.getAsJsonArray("pieces").size());
        JsonArray placements = layout.getAsJsonArray("placements");
        assertEquals(2, placements.size());
        // Each placement is an array. Index 0 points into pieces, and indices 3 and 5 are read as
        // the piece's x and z.
        JsonArray first = placements.get(0).getAsJsonArray();
        int x = first.get(3).getAsInt(), z = first.get(5).getAsInt();
        String piece = layout.getAsJsonArray("pieces").get(first.get(0).getAsInt()).getAsJsonObject().get("id").getAsString();

        // Picked by right-click, then raised one block by the Height tool, and built again.
        assertTrue(out.contains("hud \"Piece " + piece + " at " + x + ", 0, " + z + "\""), out);
        // Same x and z, with the height going from 0 to 1: step_up changed only the height.
        assertTrue(out.contains("hud \"Piece " + piece + " at " + x + ", 1, " + z + "\""), out);
        SchematicLoad.Loaded built = SchematicLoad.read(new SchematicRepository(game), Path.of("generated/Town/latest.schem"), null, null);
        // A null problem means the built file was read without error.
        assertNull(built.problem());
        Map<String, Integer> counts = new HashMap<>();
        Map<BlockPos, String> blocks = new HashMap<>();
        for (SchematicData.Cell cell : built.original().cells()) {
            if (SchematicData.empty(cell.state())) continue;
            String id = BuiltInRegistries.BLOCK.getKey(cell.state().getBlock()).toString();
            counts.merge(id, 1, Integer::sum);
            blocks.put(cell.position(), id);
        }
        // 12 stone and 4 planks are the full totals of both pieces, so raising one piece did not
        // drop any block from the build.
        assertEquals(Map.of("minecraft:stone", 12, "minecraft:oak_planks", 4), counts);
        // The built schematic uses the layout's coordinates, so the raised piece leaves height 0
        // at its corner empty and fills height 1.
        assertNull(blocks.get(new BlockPos(x, 0, z)));
        assertTrue(blocks.containsKey(new BlockPos(x, 1, z)), blocks.toString());
    }
}
