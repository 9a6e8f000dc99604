/*
 * Scripts a client session that picks a schematic, changes opacity, layer and the controls bar,
 * then swaps to another schematic and back. It then checks the printed lines, the client
 * properties file and the saved pose files in turn, using indexOf offsets so that each expected
 * line must follow the step that causes it.
 */
package com.norlavio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preview draws each frame; opacity, layer and the controls bar change in the settings and are kept. */
class PlacementSettingsTest {
    @Test
    void settingsChangeTheDisplayAndPersist(@TempDir Path game) throws Exception {
        PlacementToolsTest.schematic(game, "house.schem", PlacementToolsTest.HOUSE);
        PlacementToolsTest.schematic(game, "shed.schem", PlacementToolsTest.SHED);
        // The client settings file the run reads at start and rewrites once the bar is switched
        // off.
        Path properties = game.resolve("config/norlavio-client.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, "controlsBar=maybe\n"); // not "false": the bar shows
        Play.Run run = Play.run(game.resolve("world"),
                "key menu", "click house.schem", "tick 20", "screen",
                "key menu", "click Opacity", "click Layer", "click Layer", "click Controls bar", "screen", "escape", "screen",
                "key menu", "click Schematic Library", "click shed.schem",
                "key menu", "click Schematic Library", "click house.schem", "key menu", "screen");
        String out = run.out();

        assertFalse(run.log().contains("Preview renderer stopped"), run.log()); // each tick drew a frame
        int bar = out.indexOf("hud \"Right Button: place here\"");
        int changed = out.indexOf("Button \"Controls bar: OFF\"");
        // The bar's hint must print before the settings screen shows it OFF; if no OFF line is
        // printed, changed is -1 and the check fails too.
        assertTrue(bar > 0 && bar < changed, out);
        assertTrue(out.indexOf("\"Opacity: 53%\"", changed) > 0 && out.indexOf("Button \"Layer: 2\"", changed) > 0, out);
        int closed = out.indexOf("> escape");
        assertTrue(out.indexOf("hud \"Tool: Position at 0, -60, 5\"", closed) > closed, out);
        // The last house click is the reload after the shed, so the layer and bar checks read only
        // what came back with the house.
        int reloaded = out.lastIndexOf("> click house.schem");
        assertTrue(out.indexOf("Button \"Layer: 2\"", reloaded) > reloaded
                && out.indexOf("Button \"Controls bar: OFF\"", reloaded) > reloaded, out);

        assertTrue(Files.readString(properties).contains("controlsBar=false"));
        // The house's opacity and layer are kept with its pose.
        float opacity = 0F;
        try (Stream<Path> files = Files.list(game.resolve("config/norlavio/placements"))) {
            for (Path file : files.toList()) {
                CompoundTag pose = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                // The file whose stored Layer is 1 is taken as the house's; if no file matches,
                // opacity stays 0 and the assert below fails.
                if (pose.getIntOr("Layer", -1) == 1) {
                    opacity = pose.getFloatOr("Opacity", 0F);
                }
            }
        }
        // 0.525 is the value the settings screen printed as 53%.
        assertEquals(0.525F, opacity);
    }
}
