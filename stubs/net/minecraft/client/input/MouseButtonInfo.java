// Stand-in for Minecraft's MouseButtonInfo (the game cannot be had here).
package net.minecraft.client.input;

/** Which mouse button, with the modifier bits held. */
public record MouseButtonInfo(int button, int modifiers) {
}
