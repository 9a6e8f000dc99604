// Stand-in for Minecraft's FormattedText, text that may carry a style (the game cannot be had here).
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();

	static FormattedText of(String text) {
		return () -> text;
	}
}
