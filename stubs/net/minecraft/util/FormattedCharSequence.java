// Stand-in for Minecraft's FormattedCharSequence, a line of styled characters ready to draw (the game cannot be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	/** Hands every character to {@code sink}; false when the sink stopped early. */
	boolean accept(FormattedCharSink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return sink -> {
			int position = 0;
			for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
				// Counts code points; the game passes char indices.
				if (!sink.accept(position++, style, text.codePointAt(i))) {
					return false;
				}
			}
			return true;
		};
	}
}
