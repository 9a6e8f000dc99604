/*
 * Anchors the house schematic, rebuilds its cells with one wrong block and one missing, then
 * checks the issue list printed by the verify screen and the order in which the next and previous
 * keys step through it.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server reports the cells that differ from the placement; the issues are listed, picked and stepped. */
class VerificationTest {
    @Test
    void issuesOfAPlacementAreListedAndStepped(@TempDir Path game) throws Exception {
        // With Width 3 and Length 2, the block data runs x fastest, then z, then y. At anchor 3,
        // -60, 3 the six stones fill y -60, the wool is at 3, -59, 3 and the planks are at 5, -59,
        // 4.
        PlacementToolsTest.schematic(game, "house.schem", PlacementToolsTest.HOUSE);
        // The house anchored at 3, -60, 3: its floor with dirt for one stone, the wool, no planks.
        String out = Play.run(game.resolve("world"),
                "key menu", "click house.schem", "use 3 -61 3",
                "setblock 3 -60 3 minecraft:stone", "setblock 4 -60 3 minecraft:stone", "setblock 5 -60 3 minecraft:dirt",
                "setblock 3 -60 4 minecraft:stone", "setblock 4 -60 4 minecraft:stone", "setblock 5 -60 4 minecraft:stone",
                "setblock 3 -59 3 minecraft:red_wool",
                "key next_issue",                   // nothing picked yet: nothing to step
                "key menu", "click Verify Placement", "until Result: all blocks checked", "screen",
                "click Wrong block", "screen", "key next_issue", "key next_issue", "key previous_issue").out();

        int listed = out.indexOf("Screen: Verify Placement");
        assertTrue(listed > 0, out);
        String issues = out.substring(listed, out.indexOf("> click Wrong block"));
        assertTrue(issues.contains("Button \"Wrong block at 5, -60, 3\"") && issues.contains("Button \"Missing at 5, -59, 4\""), out);
        assertFalse(issues.contains(" at 3, -60, 3\"") || issues.contains(" at 3, -59, 3\""), out);
        // No hotbar line before the list shows that the first next_issue key did nothing.
        assertFalse(out.substring(0, listed).contains("[hotbar]"), out);

        String stepped = out.substring(out.indexOf("> click Wrong block"));
        assertTrue(stepped.contains("[chat] 5, -60, 3: Wrong block") && stepped.contains("hud \"[ / ]: issue 1 of 2\""), out);
        int next = stepped.indexOf("[hotbar] 5, -59, 4: Missing");
        int around = stepped.indexOf("[hotbar] 5, -60, 3: Wrong block", next);
        int back = stepped.indexOf("[hotbar] 5, -59, 4: Missing", around);
        // Next goes to issue 2, the second next wraps to issue 1, and previous returns to issue 2.
        assertTrue(next > 0 && around > next && back > around, out);
    }
}
