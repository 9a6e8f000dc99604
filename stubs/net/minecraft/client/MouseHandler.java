// Stand-in for Minecraft's MouseHandler (the game cannot be had here): takes cursor, button and wheel events, as the
// window would deliver them, to the open screen or to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getHeight();
    }

    /** The cursor moved to a position in window pixels; a held button drags. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        double oldX = guiX();
        double oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseMoved(guiX(), guiY());
            if (heldButton >= 0) {
                MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), new MouseButtonInfo(heldButton,
                        InputConstants.modifiers(minecraft.getWindow())));
                screen.mouseDragged(event, guiX() - oldX, guiY() - oldY);
            }
        }
    }

    /** A button went down ({@link InputConstants#PRESS}) or up ({@link InputConstants#RELEASE}) at the cursor. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        boolean down = action == InputConstants.PRESS;
        heldButton = down ? button.button() : -1;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
            if (down) {
                // Never reported as a double click in this stub; Minecraft reports one for a
                // second quick click.
                screen.mouseClicked(event, false);
            } else {
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        KeyMapping.set(key, down);
        if (down) {
            KeyMapping.click(key);
        }
    }

    /** The wheel turned; with a screen open it scrolls the screen at the cursor. */
    public void onScroll(long window, double xoffset, double yoffset) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        boolean discrete = minecraft.options.discreteMouseScroll().get();
        double sensitivity = minecraft.options.mouseWheelSensitivity().get();
        double x = (discrete ? Math.signum(xoffset) : xoffset) * sensitivity;
        double y = (discrete ? Math.signum(yoffset) : yoffset) * sensitivity;
        Screen screen = minecraft.gui.screen();
        // With no screen open the wheel does nothing here, whereas in Minecraft it changes the
        // selected hotbar slot.
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), x, y);
        }
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
