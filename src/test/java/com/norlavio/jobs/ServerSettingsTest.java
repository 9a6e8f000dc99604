package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server settings a world holds are read at start and reach the joining player's screens. */
class ServerSettingsTest {
    /**
     * "sometimes" is not an accepted schematicSending value, so the server falls back to
     * operators. captureAccess=everyone keeps capture open to a non-operator.
     */
    private static final String SETTINGS = "schematicSending=sometimes\ncaptureAccess=everyone\n";

    @Test
    void changedSettingsAreReadAtStartAndReachThePlayer(@TempDir Path game) throws Exception {
        Path world = game.resolve("world");
        Path settings = world.resolve("serverconfig/norlavio-server.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, SETTINGS);
        PlacementToolsTest.schematic(game, "stone.schem", "{Schematic:{Version:3,DataVersion:4556,Width:1s,Height:1s,Length:1s,"
                + "Blocks:{Palette:{\"minecraft:stone\":0},Data:[B;0]}}}");

        Play.Run run = Play.run(world, "key menu", "click stone.schem", "key menu", "screen", "escape",
                "deop", "key menu", "click Creative Paste", "screen", "escape", "escape", "mode survival", "key menu", "screen");

        assertTrue(run.log().contains("Invalid schematicSending setting 'sometimes'; use everyone, operators or nobody. Using operators."));
        assertTrue(run.log().contains("Schematic sending is set to operators"));
        // screens[0] is before deop, while the player is an operator. screens[1] holds every
        // screen shown after it.
        String[] screens = run.out().split("> deop");
        // Operators may send; once the player is not one, sending (a list, a paste) is closed to them, while anyone may
        // capture.
        assertFalse(widget(screens[0], "Materials").endsWith("inactive"));
        assertTrue(widget(screens[1], "Paste").endsWith("inactive"));
        assertTrue(widget(screens[1], "Materials").endsWith("inactive"));
        assertFalse(widget(screens[1], "Capture Region").endsWith("inactive"));
        // The file is left as written: the invalid value is not replaced on disk.
        assertEquals(SETTINGS, Files.readString(settings));
        // Stopping saved the world's data.
        assertTrue(Files.isRegularFile(world.resolve("data/norlavio/jobs.dat")));
    }

    /** The line "screen" printed for the widget labelled {@code label}. */
    private static String widget(String out, String label) {
        // The opening quote keeps "Paste" from matching "Creative Paste". The first match wins,
        // and a missing widget throws.
        return out.lines().filter(line -> line.contains("\"" + label + "\" at ")).findFirst().orElseThrow();
    }
}
