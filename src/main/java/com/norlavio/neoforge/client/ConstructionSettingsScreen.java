/*
 * Screen for construction pace. A slider maps its 0..1 position to a rate from 1 to 200, two
 * buttons toggle sounds and particles, and Done returns to the parent screen. Each change calls
 * MaterialClient.setOptions with a copy built by pace that keeps the other two values. The toggles
 * rebuild the widgets so their labels read the options again. When ServerPace.minSeconds is
 * positive, the slider is disabled and shows that server minimum.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class ConstructionSettingsScreen extends PortScreen {
    private final Screen parent;

    ConstructionSettingsScreen(Screen parent) {
        super(text("title"));
        this.parent = parent;
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("norlavio.construction." + key, args);
    }

    @Override
    protected void init() {
        // Left edge of a 300-pixel column centred on the screen; every row below uses it.
        int left = width / 2 - 150;
        int top = 40;
        class RateSlider extends AbstractSliderButton {
            RateSlider(int x, int y, int width, int height, Component message, double value) {
                super(x, y, width, height, message, value);
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Position 0 gives rate 1, position 1 gives 200, and 0.5 gives 1 + round(99.5) =
                // 101.
                setMessage(text("rate", 1 + (int) Math.round(value * 199.0)));
            }

            @Override
            protected void applyValue() {
                MaterialOptions o = MaterialClient.options;
                // The same mapping as the label, so the stored rate always matches what is shown.
                MaterialClient.setOptions(o.pace(1 + (int) Math.round(value * 199.0), o.sounds(), o.particles()));
            }
        }
        RateSlider slider = addRenderableWidget(new RateSlider(left, top, 300, 20, Component.empty(),
                (MaterialClient.options.rate() - 1) / 199.0));
        if (ServerPace.minSeconds() > 0) {
            // Inactive, so the player cannot drag it while the server sets a minimum.
            slider.active = false;
            slider.setMessage(text("server_minimum", ServerPace.minSeconds()));
        }
        addRenderableWidget(Button.builder(text("sounds",
                        Component.translatable(MaterialClient.options.sounds() ? "options.on" : "options.off")),
                button -> {
                    MaterialOptions o = MaterialClient.options;
                    MaterialClient.setOptions(o.pace(o.rate(), !o.sounds(), o.particles()));
                    // Rebuilding runs init again, so the label shows the toggled state.
                    rebuildWidgets();
                }).bounds(left, top + 30, 300, 20).build());
        addRenderableWidget(Button.builder(text("particles",
                        Component.translatable(MaterialClient.options.particles() ? "options.on" : "options.off")),
                button -> {
                    MaterialOptions o = MaterialClient.options;
                    MaterialClient.setOptions(o.pace(o.rate(), o.sounds(), !o.particles()));
                    rebuildWidgets();
                }).bounds(left, top + 60, 300, 20).build());
        // A centred 100-pixel Done button 30 pixels above the bottom edge.
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE, Component.translatable("gui.done"),
                        button -> onClose())
                .bounds(width / 2 - 50, height - 30, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float tick) {
        super.extractRenderState(g, x, y, tick);
        g.centeredText(font, title, width / 2, 15, -1);
        // The hint wraps within the same 300-pixel column, below the three rows of controls.
        g.textWithWordWrap(font, text("hint"), width / 2 - 150, 140, 300, 0xffcfd6c6);
    }

    @Override
    public void onClose() {
        // Done and the usual close path both end here, returning to the parent instead of closing
        // every screen.
        ClientBridge.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }
}
