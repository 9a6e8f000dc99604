// Stand-in for Minecraft's in-game HUD (the game cannot be had here): its F1 hide state, the chat and the line
// shown above the hotbar.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud {
    private static final int OVERLAY_TICKS = 60;

    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;
    private Component overlayMessage;
    private int overlayTime;

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(Component message) {
        this.overlayMessage = message;
        this.overlayTime = OVERLAY_TICKS;
    }

    /** The line above the hotbar while it shows, else null. */
    public Component overlayMessage() {
        return overlayTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayTime > 0) {
            --overlayTime;
        }
    }
}
