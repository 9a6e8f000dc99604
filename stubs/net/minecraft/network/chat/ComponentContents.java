// Stand-in for Minecraft's ComponentContents, the own text of a component before its siblings (the game cannot be had here).
package net.minecraft.network.chat;

public interface ComponentContents {
	/** The text as shown, translations resolved. */
	String text();
}
