// Stand-in for Fabric API's WorldRenderEvents, the older form of LevelRenderEvents (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points in a frame of the world render; fired by whoever draws the frame. */
public final class WorldRenderEvents {

    private WorldRenderEvents() {
    }

    /** At the end of the main pass. */
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class, callbacks -> context -> {
        for (EndMain callback : callbacks) {
            callback.endMain(context);
        }
    });

    @FunctionalInterface
    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
