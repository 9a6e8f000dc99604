// Stand-in for Minecraft's ChatComponent (the game cannot be had here): the chat lines received, kept in order.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        // Never trimmed, unlike Minecraft's capped history.
        messages.add(message);
    }

    /** Every line received, oldest first. */
    public List<Component> messages() {
        return messages;
    }
}
