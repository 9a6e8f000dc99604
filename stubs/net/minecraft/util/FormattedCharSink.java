// Stand-in for Minecraft's FormattedCharSink, which receives styled characters one by one (the game cannot be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
	/** Returns false to stop. */
	boolean accept(int position, Style style, int codePoint);
}
