package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tools move, raise, turn and mirror the preview; right-click anchors it; the pose is kept per file. */
class PlacementToolsTest {
    // 3 x 2 x 2: a stone floor, red wool and oak planks above it.
    static final String HOUSE = "{Version:2,DataVersion:4556,Width:3s,Height:2s,Length:2s,PaletteMax:4,BlockEntities:[],"
            + "Palette:{'minecraft:air':0,'minecraft:stone':1,'minecraft:red_wool':2,'minecraft:oak_planks':3},"
            + "BlockData:[B;1b,1b,1b,1b,1b,1b,2b,0b,0b,0b,0b,3b]}";
    /**
     * 2 x 1 x 1: oak stairs facing east, then stone.
     */
    static final String SHED = "{Version:2,DataVersion:4556,Width:2s,Height:1s,Length:1s,PaletteMax:3,BlockEntities:[],"
            + "Palette:{'minecraft:air':0,'minecraft:oak_stairs[facing=east,half=bottom]':1,'minecraft:stone':2},"
            + "BlockData:[B;1b,2b]}";

    /**
     * Unparsable SNBT throws here, before any game starts.
     */
    static void schematic(Path game, String name, String snbt) throws Exception {
        LibraryLoadTest.write(game.resolve("schematics"), name, TagParser.parseCompoundFully(snbt));
    }

    @Test
    void toolsPoseThePreviewAndEachFileKeepsItsPose(@TempDir Path game) throws Exception {
        schematic(game, "house.schem", HOUSE);
        schematic(game, "shed.schem", SHED);
        String out = Play.run(game.resolve("world"),
                "key menu", "click house.schem",
                "use 8 -61 3",                      // Position: right-click anchors on the face above
                "key tool", "key step_up",          // Move while looking down: no side face, no move
                "use 3 -61 4", "look -90 0",        // step back, look east at the preview's west face
                "key step_up", "scroll 1 ctrl",     // moved twice toward the west
                "key tool", "key step_up",          // Height: raised
                "key tool", "key step_up", "key step_up", "key step_down", // Rotate: a quarter turn
                "key tool", "key key.use",          // Mirror: across the face looked at
                "screen",
                "key menu", "click Schematic Library", "click shed.schem", "use 2 -61 2",
                "key menu", "click Schematic Library", "click house.schem", "screen",
                "use 2 -61 6").out();

        // Anchored at x 8, moved west twice to 6, and raised one from -60 to -59.
        String posed = "hud \"Anchor 6, -59, 3\"";
        // Two steps up and one down leave one quarter turn: 90°, saved as Turns 1.
        String turned = "hud \"Rotation 90°, mirror X false, mirror Z true\"";
        int first = out.indexOf(posed);
        assertTrue(first > 0 && out.indexOf(turned) > 0, out);
        int reloaded = out.lastIndexOf("> click house.schem");
        // Reloading the house after the shed brings back its anchor and turn.
        assertTrue(out.indexOf(posed, reloaded) > reloaded && out.indexOf(turned, reloaded) > reloaded, out);

        // Leaving the world saves the last poses: the house anchored again, the shed where it was put.
        List<String> saved = new ArrayList<>();
        try (Stream<Path> files = Files.list(game.resolve("config/norlavio/placements"))) {
            for (Path file : files.toList()) {
                CompoundTag pose = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                // The anchor is saved as x, y, z. A pose without one fails the test.
                int[] anchor = pose.getIntArray("Anchor").orElseThrow();
                saved.add(anchor[0] + " " + anchor[1] + " " + anchor[2] + " turns " + pose.getIntOr("Turns", -1));
            }
        }
        // Sorted because Files.list gives no order.
        saved.sort(null);
        // The last use re-anchors the house at 2, -60, 6 and keeps its turn. The shed stays where
        // it was put, unturned.
        assertEquals(List.of("2 -60 2 turns 0", "2 -60 6 turns 1"), saved);
    }
}
