// Stand-in for Fabric API's LevelRenderEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points in a frame of the level render; fired by whoever draws the frame. */
public final class LevelRenderEvents {

    private LevelRenderEvents() {
    }

    /** While the frame's draws are collected. */
    public static final Event<Render> COLLECT_SUBMITS = create();

    /** After the translucent features are drawn. */
    public static final Event<Render> AFTER_TRANSLUCENT_FEATURES = create();

    /** At the end of the main pass. */
    public static final Event<Render> END_MAIN = create();

    private static Event<Render> create() {
        return EventFactory.createArrayBacked(Render.class, callbacks -> context -> {
            for (Render callback : callbacks) {
                callback.onRender(context);
            }
        });
    }

    @FunctionalInterface
    public interface Render {
        void onRender(LevelRenderContext context);
    }
}
