// Stand-in for Minecraft's Tooltip (the game cannot be had here).
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The text shown by a widget while it is hovered, wrapped to a fixed width. */
public class Tooltip {
    private static final int MAX_WIDTH = 170;

    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        // Splits anew each call; Minecraft's caches the lines.
        return minecraft.font.split(message, MAX_WIDTH);
    }
}
