// Stand-in for Minecraft's KeyboardHandler (the game cannot be had here): takes key and character events, as
// the window would deliver them, to the open screen or to the key mappings; holds the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Held in memory here; the game reads and writes the system clipboard.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key went down ({@link InputConstants#PRESS}), repeated or came up ({@link InputConstants#RELEASE}). */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        minecraft.getWindow().setKeyDown(event.key(), action != InputConstants.RELEASE);
        // No F3 debug shortcuts here, unlike the game's handler.
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == InputConstants.RELEASE) {
                KeyMapping.set(key, false);
                screen.keyReleased(event);
            } else {
                screen.keyPressed(event);
            }
            return;
        }
        if (action == InputConstants.RELEASE) {
            KeyMapping.set(key, false);
        } else {
            KeyMapping.set(key, true);
            if (action == InputConstants.PRESS) {
                KeyMapping.click(key);
            }
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (window == minecraft.getWindow().handle() && screen != null && minecraft.gui.overlay() == null) {
            screen.charTyped(event);
        }
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
