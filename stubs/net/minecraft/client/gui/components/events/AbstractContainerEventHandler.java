// Stand-in for Minecraft's AbstractContainerEventHandler (the game cannot be had here).
package net.minecraft.client.gui.components.events;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Holds children and hands input to them: a click goes to the child under the cursor, which then takes the
 * focus; keys and characters go to the focused child; a left drag goes to the child it started on.
 */
public abstract class AbstractContainerEventHandler implements GuiEventListener {
    private GuiEventListener focused;
    private boolean dragging;

    public abstract List<? extends GuiEventListener> children();

    public Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(x, y)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
        if (!focused) {
            setFocused(null);
        }
    }

    @Override
    public boolean isFocused() {
        return focused != null;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Optional<GuiEventListener> child = getChildAt(event.x(), event.y());
        if (child.isEmpty()) {
            return false;
        }
        GuiEventListener listener = child.get();
        if (listener.mouseClicked(event, doubleClick) && listener.shouldTakeFocusAfterInteraction()) {
            setFocused(listener);
            if (event.button() == InputConstants.MOUSE_BUTTON_LEFT) {
                setDragging(true);
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && isDragging()) {
            setDragging(false);
            if (getFocused() != null) {
                return getFocused().mouseReleased(event);
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return getFocused() != null && isDragging() && event.button() == InputConstants.MOUSE_BUTTON_LEFT
                && getFocused().mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        Optional<GuiEventListener> child = getChildAt(x, y);
        return child.isPresent() && child.get().mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return getFocused() != null && getFocused().keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return getFocused() != null && getFocused().charTyped(event);
    }
}
