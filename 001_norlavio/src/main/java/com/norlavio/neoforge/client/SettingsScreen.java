/*
 * Builds the main settings menu as a 300-pixel-wide grid of buttons and a slider, centred
 * horizontally. Most buttons open another screen; a few toggle client state in place and refresh
 * their own label. Buttons that need the server or the sending policy are passed through
 * SendingClient right after being added, so they start disabled with a reason tooltip when not
 * allowed. Rendering adds the title and a wrapped footer placed below the grid.
 */
package com.norlavio.neoforge.client;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

final class SettingsScreen extends PortScreen {
    SettingsScreen() {
        super(class_2561.method_43471("norlavio.settings.title"));
    }

    /**
     * Rows sit at top plus multiples of 25; left-column buttons are 145 wide at left, right-column
     * ones at left + 155.
     */
    @Override
    protected void method_25426() {
        int left = this.field_22789 / 2 - 150;
        // Keeps the grid roughly centred but never above y 26; for example a height of 480 gives
        // top 120, and a height of 200 gives 26.
        int top = Math.max(26, this.field_22790 / 2 - 120);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("norlavio.placements.title"), b -> ClientBridge.setScreen(this.field_22787, new PlacementSlotsScreen(this)))
                .method_46434(left, top + 150, 145, 20).method_46431());
        // The gate runs once, when the screen is built, so a policy change takes effect the next
        // time this method runs.
        SendingClient.gate((class_339) this.method_37063(class_4185.method_46430(class_2561.method_43471("norlavio.verify.title"), b -> ClientBridge.setScreen(this.field_22787, new VerificationScreen(this)))
                .method_46434(left + 155, top + 50, 145, 20).method_46431()));
        SendingClient.gateCapture((class_339) this.method_37063(class_4185.method_46430(CaptureScreen.text("title"), b -> CaptureClient.begin(this))
                .method_46434(left + 155, top + 150, 145, 20).method_46431()));
        this.method_37063(class_4185.method_46430(this.barText(), b -> {
            ClientSettings.controlsBar(!ClientSettings.controlsBar());
            b.method_25355(this.barText());
        }).method_46436(class_7919.method_47407(class_2561.method_43471("norlavio.settings.controls_bar_hint")))
                .method_46434(left + 155, top, 145, 20).method_46431());
        // The slider's 0..1 value maps to opacity 0.05..1.0; an opacity of 0.5 starts the slider
        // at 0.45 / 0.95, about 0.474.
        this.method_37063(new class_357(left, top, 145, 20, class_2561.method_43473(),
                (PreviewClient.opacity - 0.05D) / 0.95D) {
            {
                // Sets the label at construction, since the empty initial text would otherwise
                // show until the first value change.
                this.method_25346();
            }

            @Override
            protected void method_25346() {
                // A slider value of 0 reads 5 percent and 1 reads 100 percent, so opacity never
                // reaches zero.
                this.method_25355(class_2561.method_43469("norlavio.settings.opacity",
                        Math.round((0.05D + 0.95D * field_22753) * 100.0D)));
            }

            @Override
            protected void method_25344() {
                PreviewClient.opacity = (float) (0.05D + 0.95D * field_22753);
            }
        });
        this.method_37063(class_4185.method_46430(this.layerText(), b -> {
            int layers = PreviewClient.schematic.bounds().max().y() - PreviewClient.schematic.bounds().min().y() + 1;
            // Cycles through all layers, shown as -1, then each index in turn; with 3 layers the
            // order is -1, 0, 1, 2, -1.
            PreviewClient.layer = PreviewClient.layer + 1 >= layers ? -1 : PreviewClient.layer + 1;
            PreviewClient.changed();
            b.method_25355(this.layerText());
        }).method_46434(left, top + 25, 300, 20).method_46431());
        this.method_37063(class_4185.method_46430(this.editingText(), b -> {
            PreviewClient.editing = !PreviewClient.editing;
            b.method_25355(this.editingText());
        }).method_46434(left, top + 50, 145, 20).method_46431());
        this.method_37063(IconButton.builder(IconButton.Icon.FOLDER, class_2561.method_43471("norlavio.library.title"),
                b -> ClientBridge.setScreen(this.field_22787, new LibraryScreen()))
                .bounds(left, top + 75, 145, 20).build());
        SendingClient.gateServer((class_339) this.method_37063(IconButton.builder(IconButton.Icon.RULES, RulesScreen.text("title"),
                b -> ClientBridge.setScreen(this.field_22787, new RulesScreen(this)))
                .bounds(left + 155, top + 75, 95, 20).build()));
        this.method_37063(IconButton.builder(IconButton.Icon.LAYOUT, class_2561.method_43471("norlavio.layout.open"),
                b -> LayoutMapScreen.open(this)).textOnly()
                .bounds(left + 254, top + 75, 46, 20).build());
        this.method_37063(WikiHelp.button(this, false, left, top + 175, 60, false));
        this.method_37063(WikiHelp.previewButton(this, left + 64, top + 175, 72, false));
        this.method_37063(IconButton.builder(IconButton.Icon.CLEAR,
                class_2561.method_43471("norlavio.settings.clear"), b -> {
                    PreviewClient.clear();
                    // Clears the preview and then closes the menu, since nothing in it applies
                    // without a preview.
                    ClientBridge.setScreen(this.field_22787, null);
                })
                .textOnly().bounds(left + 140, top + 175, 96, 20).build());
        this.method_37063(IconButton.builder(IconButton.Icon.DONE, class_2561.method_43471("gui.done"),
                b -> this.method_25419()).textOnly().bounds(left + 240, top + 175, 60, 20).build());

        SendingClient.gateServer((class_339) this.method_37063(IconButton.builder(IconButton.Icon.PASTE, class_2561.method_43471("norlavio.paste.title"),
                b -> ClientBridge.setScreen(this.field_22787, new CreativeScreen()))
                .bounds(left, top + 100, 145, 20).build()));
        SendingClient.gateServer((class_339) this.method_37063(IconButton.builder(IconButton.Icon.BUILD, SurvivalClient.text("title"),
                b -> ClientBridge.setScreen(this.field_22787, new SurvivalScreen(this)))
                .bounds(left + 155, top + 100, 145, 20).build()));
        SendingClient.gate((class_339) this.method_37063(IconButton.builder(IconButton.Icon.MATERIALS, class_2561.method_43471("norlavio.material.title"),
                b -> ClientBridge.setScreen(this.field_22787, new MaterialsScreen()))
                .bounds(left, top + 125, 145, 20).build()));
        this.method_37063(IconButton.builder(IconButton.Icon.SETTINGS, class_2561.method_43471("norlavio.construction.title"),
                b -> ClientBridge.setScreen(this.field_22787, new ConstructionSettingsScreen(this)))
                .bounds(left + 155, top + 125, 145, 20).build());
    }

    private class_2561 layerText() {
        return PreviewClient.layer < 0
                ? class_2561.method_43471("norlavio.settings.all_layers")
                : class_2561.method_43469("norlavio.settings.layer", PreviewClient.layer + 1);
    }

    private class_2561 barText() {
        return class_2561.method_43469("norlavio.settings.controls_bar",
                class_2561.method_43471(ClientSettings.controlsBar() ? "options.on" : "options.off"));
    }

    private class_2561 editingText() {
        return class_2561.method_43469("norlavio.settings.editing",
                class_2561.method_43471(PreviewClient.editing ? "options.on" : "options.off"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float partialTick) {
        super.method_25394(gui, mouseX, mouseY, partialTick);
        gui.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, -1);
        // Wraps the footer to the screen width minus 8, one 9-pixel line per wrapped row.
        List<class_5481> footer = this.field_22793.method_1728(
                class_2561.method_43471("norlavio.settings.world_controls"), this.field_22789 - 8);
        // The footer is bottom-aligned unless that would overlap the grid, whose last row ends at
        // top + 195; at height 480 with two lines it starts at 461, not 317.
        int y = Math.max(Math.max(26, this.field_22790 / 2 - 120) + 197,
                this.field_22790 - 1 - footer.size() * 9);
        for (class_5481 line : footer) {
            gui.method_35719(this.field_22793, line, this.field_22789 / 2, y, 0xFFCFD6C6);
            y += 9;
        }
    }
}
