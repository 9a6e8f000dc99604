/*
 * Builds the main settings menu: a centred 300-pixel grid of two 145-pixel columns 10 pixels
 * apart, wiring buttons to other screens and to preview and client options. Buttons that send to
 * or need the server are passed through SendingClient so they start disabled with a reason when
 * refused. Toggle buttons change a static setting and then rebuild their own label from it. The
 * render pass draws the title and a wrapped footer below the grid.
 */
package com.norlavio.neoforge.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class SettingsScreen extends PortScreen {
    SettingsScreen() {
        super(Component.translatable("norlavio.settings.title"));
    }

    @Override
    protected void init() {
        final int left = width / 2 - 150;
        // Keeps the grid at least 26 pixels down so it clears the title drawn at y 14; otherwise
        // the grid is centred on a 240-pixel block.
        final int top = Math.max(26, height / 2 - 120);
        addRenderableWidget(Button.builder(Component.translatable("norlavio.placements.title"),
                        b -> ClientBridge.setScreen(minecraft, new PlacementSlotsScreen(this)))
                .bounds(left, top + 150, 145, 20).build());
        // The gate state is checked once here, at init, so a policy change shows only when the
        // screen is rebuilt.
        SendingClient.gate(addRenderableWidget(Button.builder(
                        Component.translatable("norlavio.verify.title"),
                        b -> ClientBridge.setScreen(minecraft, new VerificationScreen(this)))
                .bounds(left + 155, top + 50, 145, 20).build()));
        // Capture is gated by capture access and player mode rather than by the sending policy.
        SendingClient.gateCapture(addRenderableWidget(Button.builder(CaptureScreen.text("title"), b -> CaptureClient.begin(this))
                .bounds(left + 155, top + 150, 145, 20).build()));
        addRenderableWidget(Button.builder(barText(), b -> {
            ClientSettings.controlsBar(!ClientSettings.controlsBar());
            b.setMessage(barText());
        }).tooltip(Tooltip.create(
                Component.translatable("norlavio.settings.controls_bar_hint")))
                .bounds(left + 155, top, 145, 20).build());
        // The slider value 0..1 maps linearly to opacity 0.05..1, so opacity 0.5 starts the slider
        // at (0.5 - 0.05) / 0.95, about 0.474.
        addRenderableWidget(new AbstractSliderButton(left, top, 145, 20, Component.empty(), (PreviewClient.opacity - 0.05) / 0.95) {
            {
                // Sets the label at construction, since the constructor was given an empty
                // message.
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Shown as a whole percent: value 0.474 gives round((0.05 + 0.95 * 0.474) * 100) =
                // 50.
                setMessage(Component.translatable("norlavio.settings.opacity",
                        Math.round((0.05 + 0.95 * value) * 100)));
            }

            @Override
            protected void applyValue() {
                PreviewClient.opacity = (float) (0.05 + 0.95 * value);
            }
        });
        addRenderableWidget(Button.builder(layerText(), b -> {
            // Layer count is the inclusive height of the schematic bounds, e.g. min y 60 and max y
            // 63 give 4 layers.
            final int layers = PreviewClient.schematic.bounds().max().y()
                    - PreviewClient.schematic.bounds().min().y() + 1;
            // Cycles -1 (all layers), 0, 1, … up to the last layer and back to -1; with 4 layers,
            // 3 + 1 >= 4 wraps to -1.
            PreviewClient.layer = PreviewClient.layer + 1 >= layers ? -1 : PreviewClient.layer + 1;
            // Notifies the preview that the shown layer changed.
            PreviewClient.changed();
            b.setMessage(layerText());
        }).bounds(left, top + 25, 300, 20).build());
        addRenderableWidget(Button.builder(editingText(), b -> {
                    PreviewClient.editing = !PreviewClient.editing;
                    b.setMessage(editingText());
                }).bounds(left, top + 50, 145, 20)
                .build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.FOLDER, Component.translatable("norlavio.library.title"),
                        b -> ClientBridge.setScreen(minecraft, new LibraryScreen()))
                .bounds(left, top + 75, 145, 20).build());
        // The layout map button beside it is not gated and takes the remaining 46 pixels of the
        // row.
        SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.RULES, RulesScreen.text("title"),
                        b -> ClientBridge.setScreen(minecraft, new RulesScreen(this)))
                .bounds(left + 155, top + 75, 95, 20).build()));
        addRenderableWidget(IconButton.builder(IconButton.Icon.LAYOUT, Component.translatable("norlavio.layout.open"),
                b -> LayoutMapScreen.open(this)).textOnly().bounds(left + 254, top + 75, 46, 20).build());
        addRenderableWidget(WikiHelp.button(this, false, left, top + 175, 60, false));
        addRenderableWidget(WikiHelp.previewButton(this, left + 64, top + 175, 72, false));
        // Clears the preview and closes all screens rather than returning to the previous one.
        addRenderableWidget(IconButton.builder(IconButton.Icon.CLEAR, Component.translatable("norlavio.settings.clear"), b -> {
            PreviewClient.clear();
            ClientBridge.setScreen(minecraft, null);
        }).textOnly().bounds(left + 140, top + 175, 96, 20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"), b -> onClose())
                .textOnly().bounds(left + 240, top + 175, 60, 20).build());
        // Paste and survival building need the mod on the server, but are not limited by the
        // sending policy.
        SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.PASTE,
                        Component.translatable("norlavio.paste.title"),
                        b -> ClientBridge.setScreen(minecraft, new CreativeScreen()))
                .bounds(left, top + 100, 145, 20).build()));
        SendingClient.gateServer(addRenderableWidget(IconButton.builder(IconButton.Icon.BUILD, SurvivalClient.text("title"),
                        b -> ClientBridge.setScreen(minecraft, new SurvivalScreen(this)))
                .bounds(left + 155, top + 100, 145, 20).build()));
        // The materials screen is gated by the full sending policy, like verification.
        SendingClient.gate(addRenderableWidget(IconButton.builder(IconButton.Icon.MATERIALS,
                        Component.translatable("norlavio.material.title"),
                        b -> ClientBridge.setScreen(minecraft, new MaterialsScreen()))
                .bounds(left, top + 125, 145, 20).build()));
        addRenderableWidget(IconButton.builder(IconButton.Icon.SETTINGS,
                        Component.translatable("norlavio.construction.title"),
                        b -> ClientBridge.setScreen(minecraft, new ConstructionSettingsScreen(this)))
                .bounds(left + 155, top + 125, 145, 20).build());
    }

    private Component layerText() {
        return PreviewClient.layer < 0 ? Component.translatable("norlavio.settings.all_layers")
                : Component.translatable("norlavio.settings.layer", PreviewClient.layer + 1);
    }

    private Component barText() {
        return Component.translatable("norlavio.settings.controls_bar",
                Component.translatable(ClientSettings.controlsBar() ? "options.on" : "options.off"));
    }

    private Component editingText() {
        return Component.translatable("norlavio.settings.editing",
                Component.translatable(PreviewClient.editing ? "options.on" : "options.off"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        gui.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        final List<FormattedCharSequence> footer = font.split(Component.translatable("norlavio.settings.world_controls"), width - 8);
        // The footer sits at the bottom of the window but never above top + 197, just under the
        // last button row ending at top + 195; at height 480 with two lines, top + 197 is 317 and
        // 480 - 1 - 18 is 461, so y is 461.
        int y = Math.max(Math.max(26, height / 2 - 120) + 197, height - 1 - footer.size() * 9);
        for (FormattedCharSequence line : footer) {
            gui.centeredText(font, line, width / 2, y, 0xFFCFD6C6);
            y += 9;
        }
    }
}
