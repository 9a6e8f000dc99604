/*
 * Loads a schematic, sets its anchor and saves the pose under a slot name, after a first Save with
 * an empty name is refused. It then moves the anchor, loads the slot and expects the old anchor
 * back, and checks that the slot file was written.
 */
package com.norlavio.jobs;

import static com.norlavio.jobs.LibraryLoadTest.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pose saved under a name loads back; a name the slots do not take is refused. */
class LibrarySlotsTest {
    @Test
    void namedPoseLoadsBack(@TempDir Path game) throws Exception {
        LibraryLoadTest.write(game.resolve("schematics"), "wall.schem", LibraryLoadTest.spongeV2());
        String out = Play.run(game.resolve("world"),
                "key menu", "click wall.schem", "use 3 -61 3", "key menu", "click Placement Slots",
                "click Save", "screen", "click Slot name", "type front", "click Save", "screen",
                "click Done", "click Done", "use 9 -61 9", "screen",
                "key menu", "click Placement Slots", "click front", "screen").out();

        // The first Save comes before any name is typed, so the naming rule is shown.
        assertTrue(after(out, "screen", 0).contains("text \"Use 1 to 48 of a-z, 0-9, _ and - for the name.\""));
        assertTrue(after(out, "screen", 1).contains("Button \"front\""));
        // Using the block at y = -61 puts the anchor one above it, at -60.
        assertTrue(after(out, "screen", 2).contains("hud \"Anchor 9, -60, 9\""));
        String loaded = after(out, "screen", 3);
        // Loading the slot closes the screen and moves the anchor back to 3, -60, 3.
        assertTrue(loaded.startsWith("No screen is open") && loaded.contains("hud \"Anchor 3, -60, 3\""), loaded);
        // The folder name before "-slots" is not fixed by the test, so the file is found by its
        // path suffix.
        try (var slots = Files.walk(game.resolve("config/norlavio/placements"))) {
            assertTrue(slots.anyMatch(file -> file.toString().endsWith("-slots/front.nbt")));
        }
    }
}
