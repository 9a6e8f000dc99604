/*
 * Settings page for construction pace, sounds and particles, opened over a parent screen and
 * returning to it when closed. Each control calls MaterialClient.setOptions with a copy of the
 * current options that differs in one field. The toggles rebuild the page so their labels show the
 * new state. A server-side minimum pace turns off the rate slider.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** One secondary page for construction appearance and pace. */
final class ConstructionSettingsScreen extends PortScreen {
    private final class_437 parent;

    ConstructionSettingsScreen(class_437 parent) {
        super(text("title"));
        this.parent = parent;
    }

    /**
     * Every translation key on this page lives under norlavio.construction.
     */
    private static class_2561 text(String key, Object... arguments) {
        return class_2561.method_43469("norlavio.construction." + key, arguments);
    }

    @Override
    protected void method_25426() {
        // Widgets sit in a 300-pixel column centered on the screen width.
        int left = field_22789 / 2 - 150;
        int top = 40;
        // The slider's 0..1 value maps to a rate of 1 to 200 as 1 + round(value * 199); for
        // example 0.5 gives 1 + round(99.5) = 101.
        class RateSlider extends class_357 {
            RateSlider(int x, int y, int width, int height, class_2561 message, double value) {
                super(x, y, width, height, message, value);
                // Called once here so the label shows the starting rate before any drag.
                method_25346();
            }

            @Override
            protected void method_25346() {
                method_25355(text("rate", 1 + (int) Math.round(field_22753 * 199)));
            }

            @Override
            protected void method_25344() {
                MaterialOptions o = MaterialClient.options;
                int rate = 1 + (int) Math.round(field_22753 * 199);
                MaterialClient.setOptions(o.pace(rate, o.sounds(), o.particles()));
            }
        }
        // The starting value is the inverse of that mapping: rate 200 starts the slider at 1.0 and
        // rate 1 at 0.0.
        RateSlider slider = method_37063(new RateSlider(left, top, 300, 20,
                class_2561.method_43473(), (MaterialClient.options.rate() - 1) / 199d));
        if (ServerPace.minSeconds() > 0) {
            // With a server minimum, the slider is made inactive and its label is replaced by the
            // minimum, so the local rate cannot be changed from this page.
            slider.field_22763 = false;
            slider.method_25355(text("server_minimum", ServerPace.minSeconds()));
        }
        method_37063(class_4185.method_46430(text("sounds", class_2561.method_43471(
                        MaterialClient.options.sounds() ? "options.on" : "options.off")), button -> {
            MaterialOptions o = MaterialClient.options;
            MaterialClient.setOptions(o.pace(o.rate(), !o.sounds(), o.particles()));
            // Labels are built once per init, so the page is rebuilt to show the toggled value.
            method_41843();
        }).method_46434(left, top + 30, 300, 20).method_46431());
        method_37063(class_4185.method_46430(text("particles", class_2561.method_43471(
                        MaterialClient.options.particles() ? "options.on" : "options.off")), button -> {
            MaterialOptions o = MaterialClient.options;
            MaterialClient.setOptions(o.pace(o.rate(), o.sounds(), !o.particles()));
            method_41843();
        }).method_46434(left, top + 60, 300, 20).method_46431());
        method_37063(IconButton.builder(IconButton.Icon.DONE,
                class_2561.method_43471("gui.done"), button -> method_25419())
                .bounds(field_22789 / 2 - 50, field_22790 - 30, 100, 20).build());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xFFFFFFFF);
        // The hint wraps within 300 pixels starting at y 140, below the three control rows.
        graphics.method_65179(field_22793, text("hint"), field_22789 / 2 - 150, 140, 300, 0xFFCFD6C6);
    }

    @Override
    public void method_25419() {
        // Closing, including through the Done button, reopens the parent screen.
        ClientBridge.setScreen(field_22787, parent);
    }

    /**
     * Returning false keeps the game running while this page is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
