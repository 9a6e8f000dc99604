// Stand-in for Minecraft's GameNarrator (the game cannot be had here): nothing is spoken, what would be is recorded.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GameNarrator {
    private final List<String> spoken = new ArrayList<>();

    public void saySystemNow(Component message) {
        spoken.add(message.getString());
    }
}
