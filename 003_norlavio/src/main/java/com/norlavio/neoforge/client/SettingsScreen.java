/*
 * Builds the mod's main settings menu as a 300-pixel column centred on the screen, split into
 * 145-pixel halves with a 10-pixel gap. Most buttons open another screen with this one as parent,
 * and the verification and materials buttons go through SendingClient.gate. The opacity slider,
 * layer cycler and editing toggle write PreviewClient's static fields directly and relabel
 * themselves. Rendering draws the title and a wrapped footer whose position must match the layout
 * computed in init.
 */
package com.norlavio.neoforge.client;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Main settings screen linking the mod's panels. */
final class SettingsScreen extends class_437 {
    SettingsScreen() { super(class_2561.method_43471("norlavio.settings.title")); }

    @Override
    protected void method_25426() {
        // Centres the 300-wide column, e.g. width 640 gives left 170, so right-half buttons start
        // at 325.
        int left = field_22789 / 2 - 150;
        // Places the block about 120 above centre but never above y 26, clear of the title at y
        // 14; height 480 gives 120, height 200 gives 26.
        int top = Math.max(26, field_22790 / 2 - 120);
        method_37063(net.minecraft.class_4185.method_46430(
                class_2561.method_43471("norlavio.placements.title"),
                b -> field_22787.method_1507(new PlacementSlotsScreen(this)))
                .method_46434(left, top + 150, 145, 20).method_46431());
        // The gate is checked once when the widgets are built, so the button reflects the policy
        // at that moment.
        SendingClient.gate((class_339) method_37063(net.minecraft.class_4185.method_46430(
                class_2561.method_43471("norlavio.verify.title"),
                b -> field_22787.method_1507(new VerificationScreen(this)))
                .method_46434(left + 155, top + 50, 145, 20).method_46431()));
        method_37063(net.minecraft.class_4185.method_46430(
                CaptureScreen.text("title"),
                b -> field_22787.method_1507(new CaptureScreen(this)))
                .method_46434(left + 155, top + 150, 145, 20).method_46431());
        // Slider value 0..1 maps to opacity 0.05..1.0; the initial value inverts that mapping from
        // the current opacity.
        method_37063(new class_357(left, top, 300, 20, class_2561.method_43473(),
                (PreviewClient.opacity - 0.05) / 0.95) {
            { method_25346(); }
            @Override protected void method_25346() {
                // Value 0 shows 5 and value 1 shows 100, matching the opacity written by
                // method_25344.
                long percent = Math.round((0.05 + 0.95 * field_22753) * 100.0);
                method_25355(class_2561.method_43469("norlavio.settings.opacity", percent));
            }
            @Override protected void method_25344() {
                PreviewClient.opacity = (float) (0.05 + 0.95 * field_22753);
            }
        });
        method_37063(net.minecraft.class_4185.method_46430(layerText(), b -> {
            // Layer count is the inclusive vertical span of the schematic bounds, e.g. min y 60
            // and max y 64 give 5.
            int layers = PreviewClient.schematic.bounds().max().y() - PreviewClient.schematic.bounds().min().y() + 1;
            // Cycles -1 (all layers), 0, 1, and so on; with 5 layers, index 4 wraps back to -1.
            PreviewClient.layer = PreviewClient.layer + 1 >= layers ? -1 : PreviewClient.layer + 1;
            // Called after the change so preview state built from the old layer is refreshed
            // before relabelling.
            PreviewClient.changed();
            b.method_25355(layerText());
        }).method_46434(left, top + 25, 300, 20).method_46431());
        method_37063(net.minecraft.class_4185.method_46430(editingText(), b -> {
            PreviewClient.editing = !PreviewClient.editing;
            b.method_25355(editingText());
        }).method_46434(left, top + 50, 145, 20).method_46431());
        method_37063(IconButton.builder(IconButton.Icon.FOLDER,
                class_2561.method_43471("norlavio.library.title"),
                b -> field_22787.method_1507(new LibraryScreen()))
                .bounds(left, top + 75, 145, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.RULES,
                RulesScreen.text("title"),
                b -> field_22787.method_1507(new RulesScreen(this)))
                .bounds(left + 155, top + 75, 95, 20).build());
        // Fits right of the 95-wide rules button (ending at left+250) and ends at left+300, the
        // column's right edge.
        method_37063(IconButton.builder(IconButton.Icon.LAYOUT,
                class_2561.method_43471("norlavio.layout.open"),
                b -> LayoutMapScreen.open(this))
                .textOnly().bounds(left + 254, top + 75, 46, 20).build());
        /* Bottom row: help, preview help, clear and done. */
        int buttonY = top + 175;
        // Bottom row widths 60, 72, 96 and 60 with 4-pixel gaps add up to exactly the 300-pixel
        // column.
        method_37063(WikiHelp.button(this, false, left, buttonY, 60, false));
        method_37063(WikiHelp.previewButton(this, left + 64, buttonY, 72, false));
        // Clearing also closes the screen by passing null to method_1507.
        method_37063(IconButton.builder(
                IconButton.Icon.CLEAR,
                class_2561.method_43471("norlavio.settings.clear"),
                b -> { PreviewClient.clear(); field_22787.method_1507(null); })
                .textOnly().bounds(left + 140, buttonY, 96, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.DONE,
                class_2561.method_43471("gui.done"), b -> method_25419())
                .textOnly().bounds(left + 240, buttonY, 60, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.PASTE,
                class_2561.method_43471("norlavio.paste.title"),
                b -> field_22787.method_1507(new CreativeScreen()))
                .bounds(left, top + 100, 145, 20).build());
        method_37063(IconButton.builder(IconButton.Icon.BUILD,
                SurvivalClient.text("title"),
                b -> field_22787.method_1507(new SurvivalScreen(this)))
                .bounds(left + 155, top + 100, 145, 20).build());
        SendingClient.gate((class_339) method_37063(IconButton.builder(
                IconButton.Icon.MATERIALS,
                class_2561.method_43471("norlavio.material.title"),
                b -> field_22787.method_1507(new MaterialsScreen()))
                .bounds(left, top + 125, 145, 20).build()));
        method_37063(IconButton.builder(
                IconButton.Icon.SETTINGS,
                class_2561.method_43471("norlavio.construction.title"),
                b -> field_22787.method_1507(new ConstructionSettingsScreen(this)))
                .bounds(left + 155, top + 125, 145, 20).build());
    }

    private class_2561 layerText() {
        return PreviewClient.layer < 0
                ? class_2561.method_43471("norlavio.settings.all_layers")
                : class_2561.method_43469("norlavio.settings.layer", PreviewClient.layer + 1);
    }
    private class_2561 editingText() {
        return class_2561.method_43469("norlavio.settings.editing",
                class_2561.method_43471(PreviewClient.editing ? "options.on" : "options.off"));
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        method_25420(gui);
        super.method_25394(gui, mouseX, mouseY, partialTick);
        gui.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
        /* Keep the footer below the buttons, but reserve room for wrapped text
           at the bottom of the screen. */
        List<class_5481> footer = field_22793.method_1728(
                class_2561.method_43471("norlavio.settings.world_controls"), field_22789 - 8);
        // Repeats init's top formula, so the two must change together. The footer starts 197 below
        // top (the bottom row ends at top+195) or lower if that leaves its last line ending at
        // height-1. At height 480 with 2 lines, that gives max(317, 461) = 461; at height 240 it
        // gives max(223, 221) = 223.
        int y = Math.max(Math.max(26, field_22790 / 2 - 120) + 197,
                field_22790 - 1 - footer.size() * 9);
        for (class_5481 line : footer) {
            gui.method_35719(field_22793, line, field_22789 / 2, y, 0xFFCFD6C6);
            // Line spacing of 9 matches the footer.size() * 9 room reserved above.
            y += 9;
        }
    }
}
