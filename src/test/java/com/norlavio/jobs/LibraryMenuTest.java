package com.norlavio.jobs;

import static com.norlavio.jobs.LibraryLoadTest.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Booted as the launcher does, the menu key opens the library, settings with a preview, history with its overlay. */
class LibraryMenuTest {
    /**
     * Screens are checked in the order the script opens them: the library, then the settings once
     * a file is picked, then the preview with its area shown.
     */
    @Test
    void menuKeyOpensWhatTheStateCallsFor(@TempDir Path game) throws Exception {
        LibraryLoadTest.write(game.resolve("schematics"), "wall.schem", LibraryLoadTest.spongeV2());
        String out = Play.run(game.resolve("world"),
                "key menu", "screen",
                "click wall.schem", "key menu", "screen",
                // The history answers one request in 250 ms, hence the wait between the list and the paste picked.
                "click Creative Paste", "click Paste", "until Pasted:", "click Paste History", "until · pasted",
                "wait 0.3", "click wall.schem", "until Checked.", "click Show area", "screen", "key menu").out();

        String library = after(out, "screen", 0);
        assertTrue(library.startsWith("Screen: Schematic Library (LibraryScreen)"), library);
        for (String label : new String[] {"EditBox \"Search\"", "\"Open folder\"", "Row \"wall.schem\"", "\"Layout desk\""}) {
            assertTrue(library.contains(label), label);
        }
        assertTrue(after(out, "screen", 1).startsWith("Screen: Schematic Preview (SettingsScreen)"));
        assertTrue(after(out, "screen", 2).contains("hud \"Showing wall.schem; V returns to the menu\""));
        // The third menu key comes after Show area was opened from Paste History, so it returns to
        // that history screen, not the library.
        assertTrue(after(out, "key menu", 2).contains("[screen] Paste History"));
    }
}
