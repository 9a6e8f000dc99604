// Stand-in for Minecraft's KeyEvent (the game cannot be had here).
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.util.Util;

/** A key press or release: the key (an SDL scancode), its platform key code and the SDL modifier bits. */
public record KeyEvent(int key, int keycode, int modifiers) {
    private boolean shortcut(int letter) {
        int command = Util.getPlatform() == Util.OS.OSX
                ? InputConstants.MOD_SUPER : InputConstants.MOD_CONTROL;
        return key == letter && (modifiers & command) != 0 && (modifiers & InputConstants.MOD_SHIFT) == 0;
    }

    public boolean isPaste() {
        return shortcut(InputConstants.KEY_V);
    }

    public boolean isCut() {
        return shortcut(InputConstants.KEY_X);
    }

    public boolean isCopy() {
        return shortcut(InputConstants.KEY_C);
    }

    public boolean isSelectAll() {
        return shortcut(InputConstants.KEY_A);
    }
}
