// Stand-in for Minecraft's TooltipRenderUtil (the game cannot be had here): the tooltip frame is not drawn.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class TooltipRenderUtil {
    private TooltipRenderUtil() {
    }

    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                                                Identifier style) {
    }
}
