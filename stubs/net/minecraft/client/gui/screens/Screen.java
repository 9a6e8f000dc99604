// Stand-in for Minecraft's Screen (the game cannot be had here).
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen. Opening it lays it out ({@link #init()}) at the window's GUI size; it keeps its widgets in
 * order, as children that take input and as renderables that draw.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    /** Lays the screen out at a size: the first time by {@link #init()}, later by rebuilding its widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        if (!initialized) {
            init();
            setInitialFocus();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
        setInitialFocus();
    }

    public void clearFocus() {
        setFocused(null);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        children.remove(listener);
        if (getFocused() == listener) {
            setFocused(null);
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** The widgets among the children, in the order added. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    public void tick() {
    }

    public void added() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Escape closes; Tab moves the focus to the next widget that can take it; other keys go to the focus. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (super.keyPressed(event)) {
            return true;
        }
        // Only Tab moves the focus here; the game also moves it with the arrow keys.
        if (event.key() == InputConstants.KEY_TAB) {
            focusNext((event.modifiers() & InputConstants.MOD_SHIFT) != 0);
            return true;
        }
        return false;
    }

    private void focusNext(boolean backwards) {
        List<AbstractWidget> widgets = widgets().stream().filter(widget -> widget.active && widget.visible).toList();
        if (widgets.isEmpty()) {
            return;
        }
        int at = getFocused() instanceof AbstractWidget widget ? widgets.indexOf(widget) : -1;
        int next = at < 0 ? (backwards ? widgets.size() - 1 : 0) : Math.floorMod(at + (backwards ? -1 : 1), widgets.size());
        setFocused(widgets.get(next));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** The dimmed world or panorama behind the widgets; nothing is drawn here. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
