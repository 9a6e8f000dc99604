// Stand-in for Minecraft's ToastManager (the game cannot be had here): the toasts shown, in order, none drawn.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<Toast> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        // Never removed, unlike Minecraft's, where toasts expire.
        toasts.add(toast);
    }

    /** The toast of this class and token that is showing, or null. */
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast toast : toasts) {
            if (type.isInstance(toast) && token.equals(toast.getToken())) {
                return type.cast(toast);
            }
        }
        return null;
    }

    /** Every toast shown, oldest first. */
    public List<Toast> toasts() {
        return toasts;
    }
}
