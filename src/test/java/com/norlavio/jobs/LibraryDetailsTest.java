/*
 * Scripts the game to edit one blueprint's details, first with an icon the details screen refuses
 * and then with a valid item id, and then checks the printed screens and the sidecar file written
 * next to the schematic. The after helper finds the n-th echo of an input line in the output, so
 * the indices count only "screen" or "click Save" lines, in order.
 */
package com.norlavio.jobs;

import static com.norlavio.jobs.LibraryLoadTest.after;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;
import com.norlavio.core.library.BlueprintMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The details typed are saved in the sidecar once they pass its checks, and the library shows them. */
class LibraryDetailsTest {
    @Test
    void editedDetailsAreSavedAndShown(@TempDir Path game) throws Exception {
        Path schematics = game.resolve("schematics");
        LibraryLoadTest.write(schematics, "tower.schem", LibraryLoadTest.spongeV2());
        // A second file lets the closing tag search show that it narrows the list: wall.schem must
        // drop out.
        LibraryLoadTest.write(schematics, "wall.schem", LibraryLoadTest.spongeV2());
        // The nine backspaces clear the nine characters of "Bad Icon!" before the item id is
        // typed, and the five backspaces clear "tower" from the search box so that "keep" alone
        // does the narrowing.
        String out = Play.run(game.resolve("world"),
                "key menu", "click Search", "type tower", "click Edit details",
                "click Name", "type Stone Tower", "click Description", "type Two floors",
                "click Icon", "type Bad Icon!", "click Tags", "type Tower, keep", "click Save", "screen",
                "click Icon", "backspace", "backspace", "backspace", "backspace", "backspace", "backspace",
                "backspace", "backspace", "backspace", "type minecraft:bricks", "click Save",
                "click Search", "backspace", "backspace", "backspace", "backspace", "backspace", "type keep", "screen").out();

        // The first dump follows the refused Save, so the details screen is still open and shows
        // its message.
        String refused = after(out, "screen", 0);
        assertTrue(refused.startsWith("Screen: Blueprint Details"), refused);
        assertTrue(refused.contains("text \"The icon must be an item id such as\""), refused);
        // The second Save (index 1) passes the checks and returns to the library.
        assertTrue(after(out, "click Save", 1).contains("[screen] Schematic Library"));
        Path sidecar = schematics.resolve("tower.schem.meta.json");
        // Though "Tower, keep" was typed, the expected tags are "tower" and "keep", split at the
        // comma, trimmed and lowercased, and the extra map is empty.
        assertEquals(new BlueprintMeta("Stone Tower", "Two floors", "minecraft:bricks", List.of("tower", "keep"), Map.of()),
                BlueprintMeta.read(Files.readAllBytes(sidecar)).meta());
        String library = after(out, "screen", 1);
        assertTrue(library.contains("Row \"Stone Tower\""), library);
        // Only the tower carries the tag "keep", so the other file is filtered out.
        assertFalse(library.contains("wall.schem"), library);
    }
}
