/*
 * Bridges Screen's event-object input callbacks to overloads that take coordinates, key codes or
 * chars, so subclasses can override the simpler forms, then rebuilds the event objects when
 * passing calls up to Screen. Mouse callbacks keep the latest modifiers and double-click flag in
 * fields so the rebuilt events carry them. During a click or key press, the modifiers are also
 * published in the static handling field, letting hasShiftDown and hasControlDown answer from the
 * event being handled rather than from the live key state. Outside such calls handling is -1, and
 * both helpers ask Minecraft instead.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public abstract class PortScreen extends Screen {
    private int modifiers;
    private boolean doubleClick;
    /**
     * Holds -1 when no click or key press is being handled. Each handler saves the old value and
     * restores it in finally, so nested calls unwind correctly and a throwing handler cannot leave
     * a stale value.
     */
    private static int handling = -1;

    protected PortScreen(final Component title) {
        super(title);
    }

    /**
     * Builds an event with no modifiers, for callers outside input handling.
     */
    static MouseButtonEvent mouse(final double x, final double y, final int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    private MouseButtonEvent event(final double x, final double y, final int button) {
        // Reuses the modifiers of the most recent mouse event, since the coordinate overloads do
        // not carry them.
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, this.modifiers));
    }

    @Override public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        this.modifiers = event.modifiers();
        // Kept because the coordinate overload has no double-click parameter, and it is needed
        // when calling up to Screen.
        this.doubleClick = doubleClick;
        final int previous = handling;
        handling = this.modifiers;
        try {
            // Dispatches through the overridable overload; a subclass override reaches Screen by
            // calling super, which arrives at the method below.
            return this.mouseClicked(event.x(), event.y(), event.button());
        } finally {
            handling = previous;
        }
    }

    public boolean mouseClicked(final double x, final double y, final int button) {
        return super.mouseClicked(this.event(x, y, button), this.doubleClick);
    }

    @Override public boolean mouseReleased(final MouseButtonEvent event) {
        // Release and drag update the stored modifiers but do not publish them in handling.
        this.modifiers = event.modifiers();
        return this.mouseReleased(event.x(), event.y(), event.button());
    }

    public boolean mouseReleased(final double x, final double y, final int button) {
        return super.mouseReleased(this.event(x, y, button));
    }

    @Override public boolean mouseDragged(
        final MouseButtonEvent event,
        final double dragX,
        final double dragY
    ) {
        this.modifiers = event.modifiers();
        return this.mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
    }

    public boolean mouseDragged(
        final double x,
        final double y,
        final int button,
        final double dragX,
        final double dragY
    ) {
        return super.mouseDragged(this.event(x, y, button), dragX, dragY);
    }

    @Override public boolean keyPressed(final KeyEvent event) {
        final int previous = handling;
        handling = event.modifiers();
        try {
            return this.keyPressed(event.key(), ClientBridge.scan(event), event.modifiers());
        } finally {
            handling = previous;
        }
    }

    public boolean keyPressed(final int key, final int scan, final int modifiers) {
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override public boolean keyReleased(final KeyEvent event) {
        return this.keyReleased(event.key(), ClientBridge.scan(event), event.modifiers());
    }

    public boolean keyReleased(final int key, final int scan, final int modifiers) {
        return super.keyReleased(new KeyEvent(key, scan, modifiers));
    }

    @Override public boolean charTyped(final CharacterEvent event) {
        final int codePoint = event.codepoint();
        // Basic Multilingual Plane code points fit in a char and go through the char overload;
        // supplementary code points skip it and go straight to Screen.
        return Character.isBmpCodePoint(codePoint)
            ? this.charTyped((char) codePoint, 0)
            : super.charTyped(event);
    }

    public boolean charTyped(final char codePoint, final int modifiers) {
        return super.charTyped(new CharacterEvent(codePoint));
    }

    protected static boolean hasShiftDown() {
        // Example: with handling set to MOD_SHIFT, this returns true even if shift has been
        // released since the event.
        return handling >= 0 ? (handling & InputConstants.MOD_SHIFT) != 0 : Minecraft.getInstance().hasShiftDown();
    }

    protected static boolean hasControlDown() {
        if (handling < 0) return Minecraft.getInstance().hasControlDown();
        // On macOS the Command key, reported as MOD_SUPER, stands in for Control.
        int modifier = Util.getPlatform() == Util.OS.OSX
            ? InputConstants.MOD_SUPER
            : InputConstants.MOD_CONTROL;
        return (handling & modifier) != 0;
    }
}
