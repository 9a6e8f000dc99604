// Stand-in for Minecraft's SystemToast (the game cannot be had here).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A toast with a title and a message, one per id: showing it again updates the one that shows. */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast shown = manager.getToast(SystemToast.class, id);
        if (shown == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            // Minecraft also restarts the display time here; this stub keeps no time.
            shown.title = title;
            shown.message = message;
        }
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    @Override
    public String toString() {
        return title.getString() + ": " + message.getString();
    }

    public static final class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
