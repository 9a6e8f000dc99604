// Stand-in for Minecraft's Overlay (the game cannot be had here).
package net.minecraft.client.gui.screens;

/** A full-window layer above the screen, such as the resource loading overlay. */
public abstract class Overlay {
}
