// Stand-in for Minecraft's Window (the game cannot be had here): no native window, only its size, GUI scale and held keys.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final long handle;
    private int width;
    private int height;
    private int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    /** Records a key going down or up, as the keyboard would report it. */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }
}
