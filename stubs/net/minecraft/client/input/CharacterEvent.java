// Stand-in for Minecraft's CharacterEvent (the game cannot be had here).
package net.minecraft.client.input;

/** One typed character, as a code point. */
public record CharacterEvent(int codepoint) {
}
