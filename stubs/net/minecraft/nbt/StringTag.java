// Stand-in for Minecraft's StringTag, an NBT text value (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
	public static StringTag valueOf(String value) {
		return new StringTag(value);
	}

	/** SNBT form of a text: in double quotes, or single quotes when it holds a double quote. */
	public static String quoteAndEscape(String text) {
		// Text with both quote kinds gets double quotes here; the game follows whichever comes
		// first.
		char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
		StringBuilder out = new StringBuilder().append(quote);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\t' -> out.append("\\t");
				case '\r' -> out.append("\\r");
				case '\b' -> out.append("\\b");
				case '\f' -> out.append("\\f");
				default -> {
					if (c == quote) {
						out.append('\\');
					}
					out.append(c);
				}
			}
		}
		return out.append(quote).toString();
	}

	@Override
	public byte getId() {
		return TAG_STRING;
	}

	@Override
	public StringTag copy() {
		return this;
	}

	@Override
	public int sizeInBytes() {
		return 36 + 2 * value.length();
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeUTF(value);
	}

	@Override
	public Optional<String> asString() {
		return Optional.of(value);
	}

	@Override
	public String toString() {
		return quoteAndEscape(value);
	}
}
