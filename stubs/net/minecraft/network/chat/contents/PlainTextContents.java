// Stand-in for Minecraft's PlainTextContents, literal text (the game cannot be had here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/**
 * A record here; Minecraft's PlainTextContents is an interface built through create.
 */
public record PlainTextContents(String text) implements ComponentContents {
	public static final PlainTextContents EMPTY = new PlainTextContents("");
}
