// Stand-in for Minecraft's MouseButtonEvent (the game cannot be had here).
package net.minecraft.client.input;

/** A mouse button event at a position in GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
