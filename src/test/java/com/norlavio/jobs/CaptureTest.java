/*
 * Drives a capture session. It places three blocks, picks two corners and an origin by
 * right-click, and saves through the menu. It then retries with a far corner and with a survival
 * non-operator, checking each screen message. Finally it reads house.schem back and compares its
 * non-empty cells.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;
import com.norlavio.neoforge.client.SchematicLoad;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Corners and an origin chosen by right-click, saved by the server's capture into schematics/. */
class CaptureTest {
    @Test
    void capturesTheRegionIntoASchematicAndRefusesFarOrBarredRequests(@TempDir Path game) throws Exception {
        // The first Save comes before any file name is typed, and the run expects the naming rule
        // to be shown at that point.
        Play.Run run = Play.run(game.resolve("world"),
                "setblock 2 -60 2 minecraft:stone", "setblock 3 -60 2 minecraft:oak_planks", "setblock 3 -59 3 minecraft:glass",
                "key menu", "click Capture", "use 2 -60 2", "use 3 -59 3", "key menu",
                "click Origin", "use 3 -60 2",
                "click Save", "screen",
                "click File name", "type house", "click Save", "until Saved in the schematics folder.", "screen",
                // The first corner taken again far away, where the player then stands.
                "click First corner", "use 200 -61 0", "key menu", "click Save", "screen",
                // Capture is for operators and creative players (captureAccess=operators).
                "deop", "mode survival", "click Save", "screen");
        String out = run.out();

        assertTrue(out.contains("text \"Use a name of lowercase letters, numbers, - and _.\""));
        assertTrue(out.contains("text \"Saved in the schematics folder.\""));
        assertTrue(out.contains("text \"The area is too far away.\""));
        assertTrue(out.contains("text \"You may not capture this area.\""));

        // Positions in the file are relative to the origin (3, -60, 2). Stone at (2, -60, 2)
        // becomes (-1, 0, 0) and glass at (3, -59, 3) becomes (0, 1, 1).
        SchematicData data = SchematicLoad.read(new SchematicRepository(game), Path.of("house.schem"), null, null).original();
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        // The 2 x 2 x 2 region holds 8 cells. Empty ones are skipped, so only the three placed
        // blocks are compared.
        for (SchematicData.Cell cell : data.cells()) if (!SchematicData.empty(cell.state())) blocks.put(cell.position(), cell.state());
        // Relative to the origin, the oak planks at 3, -60, 2.
        assertEquals(Map.of(new BlockPos(-1, 0, 0), state("stone"), BlockPos.ZERO, state("oak_planks"),
                new BlockPos(0, 1, 1), state("glass")), blocks);
    }

    /**
     * Looks up a block in the minecraft namespace by its path and returns its default state, which
     * is what setblock placed.
     */
    private static BlockState state(String path) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(path)).defaultBlockState();
    }
}
