/*
 * Fills a schematics folder with every format, ten extra files, a layout, two sidecars and a
 * data-pack lock, then scripts the library through paging, a text search, a drag that opens a
 * card, tag filters and a subfolder. Each screen dump is reduced by rows() to its labels in
 * printed order, so that counts and order can be compared exactly.
 */
package com.norlavio.jobs;

import static com.norlavio.jobs.LibraryLoadTest.after;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library lists schematics/ but what a lock hides; search and tags narrow it, pages turn, the card shows, the folder opens. */
class LibraryListTest {
    @Test
    void listsSearchesFiltersAndPages(@TempDir Path game) throws Exception {
        Path schematics = game.resolve("schematics");
        LibraryLoadTest.writeEachFormat(schematics);
        // With v3.schem locked, there are fifteen files plus the village folder and the layout,
        // seventeen entries in all. The first dump shows fifteen, which leaves v1.schem and
        // v2.schem for the next page.
        for (int i = 0; i < 10; i++) LibraryLoadTest.write(schematics, "extra-" + i + ".schem", LibraryLoadTest.spongeV2());
        // A layout with no pieces still lists, as an IconButton rather than a Row.
        Files.writeString(schematics.resolve("town.sslayout.json"), "{\"schema\":2,\"name\":\"Town\",\"pieces\":[],\"placements\":[]}");
        // The name in a sidecar replaces the file name as the row label, which is why v2.schem
        // appears as "Little Wall".
        Files.writeString(schematics.resolve("v2.schem.meta.json"),
                "{\"name\":\"Little Wall\",\"description\":\"A stone wall\",\"icon\":\"minecraft:stone\",\"tags\":[\"wall\",\"stone\"]}");
        Files.writeString(schematics.resolve("tower.nbt.meta.json"), "{\"tags\":[\"tower\"]}");
        // A data pack of the world locks one blueprint.
        Path locks = Files.createDirectories(game.resolve("world/datapacks/locks/data/town/norlavio/locked_blueprints"));
        // The lock names v3.schem, so no dump ever shows a row for it.
        Files.writeString(locks.resolve("secret.json"), "{\"locked\":[\"v3.schem\"]}");
        Play.Run run = Play.run(game.resolve("world"),
                "key menu", "screen", "click Next page", "screen", "click Previous page",
                "click Search", "type wall", "screen", "drag 10 10 400 108", "until \"3 × 2 × 1\"", "screen",
                "backspace", "backspace", "backspace", "backspace", "click Tag: all", "click Tag: stone", "screen",
                "click [+] village", "screen", "click Up one folder", "click Open folder");
        String out = run.out();

        List<String> first = rows(after(out, "screen", 0));
        assertEquals(15, first.size(), first.toString());
        // The folder button comes before the files, and the files are in name order, which puts
        // extra-0.schem first.
        assertEquals(List.of("Button \"[+] village\"", "Row \"extra-0.schem\""), first.subList(0, 2));
        assertTrue(first.containsAll(List.of("Row \"house.litematic\"", "Row \"old.schematic\"", "Row \"tower.nbt\"",
                "IconButton \"Layout: town.sslayout.json\"")), first.toString());
        // Dump 1 is the second page, after "click Next page". Dump 2 is the search for "wall",
        // which matches only the sidecar's name and tags.
        assertEquals(List.of("Row \"v1.schem\"", "Row \"Little Wall\""), rows(after(out, "screen", 1)));
        assertEquals(List.of("Row \"Little Wall\""), rows(after(out, "screen", 2)));
        // Dump 3 is taken once the size text is shown, after the drag has opened the card.
        String card = after(out, "screen", 3);
        for (String line : new String[] {"\"File: v2.schem\"", "\"3 × 2 × 1\"", "\"A stone wall\"", "\"Tags: wall, stone\""}) {
            assertTrue(card.contains("text " + line), line + " in " + card);
        }
        assertEquals(List.of("Button \"[+] village\"", "Row \"tower.nbt\""), rows(after(out, "screen", 4)));
        // Dump 5 is inside the village folder, where hut.schem is the only file.
        assertEquals(List.of("Row \"hut.schem\""), rows(after(out, "screen", 5)));
        // toRealPath resolves any links in the temporary directory, so the URI matches the one the
        // program prints.
        assertTrue(after(out, "click Open folder", 0).contains("[opened] " + schematics.toRealPath().toUri()));
        assertFalse(run.log().contains("Exception"), run.log());
    }

    /** The listing's rows, as printed: folders, files and layouts, in order. */
    private static List<String> rows(String screen) {
        // Strips the indent, keeps only file rows, folder buttons and layout buttons, and cuts
        // each line at " at " to drop its position and size.
        return screen.lines().map(String::strip)
                .filter(line -> line.startsWith("Row ") || line.startsWith("Button \"[+] ") || line.startsWith("IconButton \"Layout: "))
                .map(line -> line.substring(0, line.indexOf(" at ")))
                .toList();
    }
}
