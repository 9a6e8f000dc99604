/*
 * Declares the hooks that a loader-specific client layer must provide: key bindings, resource
 * reload, tick, scroll, interaction, HUD and world-render callbacks. Scroll and Interaction are
 * mutable event objects. A listener sets their flags, and the code that built the event reads the
 * flags afterward to decide whether to stop the default action.
 */
package com.norlavio.platform.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_304;
import net.minecraft.class_332;

public interface ClientRegistration {
    void keys(List<class_304> bindings);

    void reload(Runnable callback);

    void tick(Runnable callback);

    void scroll(Consumer<Scroll> listener);

    void interact(Consumer<Interaction> listener);

    void hud(Consumer<class_332> listener);

    void world(Consumer<WorldRenderFrame> listener);

    /**
     * The delta is fixed at construction, and only the canceled flag is meant to be changed by
     * listeners.
     */
    final class Scroll {
        private final double delta;
        private boolean canceled;

        public Scroll(double delta) { this.delta = delta; }
        public double getScrollDeltaY() { return delta; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
        public boolean isCanceled() { return canceled; }
    }

    final class Interaction {
        private final boolean use;
        private boolean canceled;
        /**
         * Defaults to true, so the hand swings unless a listener turns it off.
         */
        private boolean swing = true;

        public Interaction(boolean use) { this.use = use; }
        public boolean isUseItem() { return use; }
        public void setCanceled(boolean canceled) { this.canceled = canceled; }
        public boolean isCanceled() { return canceled; }
        public void setSwingHand(boolean swing) { this.swing = swing; }
        public boolean shouldSwingHand() { return swing; }
    }
}
