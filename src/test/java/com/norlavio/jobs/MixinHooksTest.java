package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's Mixin runtime puts UseItemMixin on the client's right-click, so the preview
 * tool takes the click before vanilla: the anchor moves and the block in hand is not placed.
 */
class MixinHooksTest {
    @Test
    void theRightClickReachesThePreviewBeforeTheBlockInHand(@TempDir Path game) throws Exception {
        PlacementToolsTest.schematic(game, "tower.schem", LayoutDeskTest.TOWER);
        String out = Play.run(game.resolve("world"),
                "give minecraft:stone", "use 3 -61 3", "block 3 -60 3",   // no preview: the stone is placed
                "key menu", "click tower.schem", "use 6 -61 6", "block 6 -60 6", "screen").out();

        assertTrue(out.contains("> block 3 -60 3" + System.lineSeparator() + "Block{minecraft:stone}"), out);
        // Without a preview, the stone lands on the face above the block used. With one, the
        // anchor takes the click and that spot stays air.
        assertTrue(out.contains("> block 6 -60 6" + System.lineSeparator() + "Block{minecraft:air}"), out);
        assertTrue(out.contains("hud \"Anchor 6, -60, 6\""), out);
    }
}
