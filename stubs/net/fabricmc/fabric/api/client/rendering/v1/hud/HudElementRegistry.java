// Stand-in for Fabric API's HudElementRegistry (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The layers drawn over the game, in order. */
public final class HudElementRegistry {

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer drawn after every other layer. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("A HUD element is already registered as " + id);
        }
    }

    /** For the host: draws every layer, in order, as a frame of the HUD. */
    public static synchronized void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(graphics, delta);
        }
    }
}
