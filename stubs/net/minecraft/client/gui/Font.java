// Stand-in for Minecraft's Font (the game cannot be had here): every character is 6 pixels wide, lines are 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        // Style is ignored, so bold text is no wider here; in Minecraft bold adds width.
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start, or with {@code tail} the longest end, of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int fits = Math.max(0, maxWidth / CHAR_WIDTH);
        int length = text.codePointCount(0, text.length());
        if (fits >= length) {
            return text;
        }
        return tail ? text.substring(text.offsetByCodePoints(0, length - fits)) : text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** The text broken into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        }
        return lines;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * splitter.splitLines(text, maxWidth, Style.EMPTY).size();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The characters of a drawn line, as a string. */
    static String string(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
