// Stand-in for Minecraft's StringSplitter (the game cannot be had here): breaks text at line breaks and, to fit a
// width, at spaces, cutting words longer than a line.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /**
     * Ignores the style and drops styling, counting each code point as Font.CHAR_WIDTH wide,
     * unlike Minecraft, which measures each glyph with the font and keeps styles.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        int perLine = Math.max(1, maxWidth / Font.CHAR_WIDTH);
        List<FormattedText> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int lineLength = line.codePointCount(0, line.length());
                int wordLength = word.codePointCount(0, word.length());
                if (lineLength > 0 && lineLength + 1 + wordLength > perLine) {
                    lines.add(FormattedText.of(line.toString()));
                    line.setLength(0);
                    lineLength = 0;
                }
                if (lineLength > 0) {
                    line.append(' ');
                }
                while (wordLength > perLine) {
                    int cut = word.offsetByCodePoints(0, perLine - line.codePointCount(0, line.length()));
                    lines.add(FormattedText.of(line + word.substring(0, cut)));
                    line.setLength(0);
                    word = word.substring(cut);
                    wordLength = word.codePointCount(0, word.length());
                }
                line.append(word);
            }
            lines.add(FormattedText.of(line.toString()));
        }
        return lines;
    }
}
