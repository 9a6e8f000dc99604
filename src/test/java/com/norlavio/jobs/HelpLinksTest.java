/*
 * Clicks through the guide and two help links, cancelling the first confirmation and accepting
 * two. The test then compares positions in the output to check that each link opened only after
 * its click and after a confirmation.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A help button asks first; only a confirmed link is handed to the host. */
class HelpLinksTest {
    @Test
    void confirmedLinksAreOpenedAndACancelledOneIsNot(@TempDir Path game) throws Exception {
        String out = Play.run(game.resolve("world"),
                "key menu", "click Guide", "screen", "click Cancel",
                "click Web previewer", "click Open in Browser",
                "click Schematic Rules", "click Rules help", "click Open in Browser", "click Done").out();

        String confirm = "Screen: Do you want to open this link or copy it to your clipboard? (ConfirmLinkScreen)";
        // The line separator makes the screen title match as a whole line.
        assertTrue(out.contains(confirm + System.lineSeparator()), out);
        assertTrue(out.indexOf("text \"https://guide.example\"") > out.indexOf(confirm), out);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of opened links: two, none of them for the cancelled one.
        assertEquals(2, out.split("\\[opened] ", -1).length - 1, out);
        assertTrue(out.indexOf("[opened] https://guide.example/previewer/") > out.indexOf("> click Web previewer"), out);
        assertTrue(out.indexOf("[opened] https://guide.example/rules/#first-rule") > out.indexOf("> click Rules help"), out);
    }
}
