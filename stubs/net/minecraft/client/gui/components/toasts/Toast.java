// Stand-in for Minecraft's Toast (the game cannot be had here).
package net.minecraft.client.gui.components.toasts;

/** A notification in the corner of the screen. */
public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }
}
