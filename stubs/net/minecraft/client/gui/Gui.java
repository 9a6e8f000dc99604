// Stand-in for Minecraft's Gui (the game cannot be had here): the open screen, the loading overlay, toasts and the HUD.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (its {@code removed}) and opens the new one ({@code added}, then laid out). */
    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && next != old) {
            old.removed();
        }
        this.screen = next;
        if (next != null) {
            next.added();
            KeyMapping.releaseAll();
            Window window = minecraft.getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Overlay overlay() {
        return overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** The screen's tick, then the HUD's. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        hud.tick();
    }
}
