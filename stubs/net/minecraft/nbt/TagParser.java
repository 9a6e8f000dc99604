// Stand-in for Minecraft's TagParser: reads SNBT text (as the tags' toString writes it) back into tags (the game cannot be had here).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
	private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+\\.?|[0-9]*\\.[0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
	private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

	private final String text;
	private int cursor;

	private TagParser(String text) {
		this.text = text;
	}

	/** Parses the whole text as one compound; anything after it is an error. */
	public static CompoundTag parseCompoundFully(String text) {
		TagParser parser = new TagParser(text);
		parser.skipWhitespace();
		CompoundTag tag = parser.readCompound();
		parser.skipWhitespace();
		if (parser.cursor != text.length()) {
			throw parser.error("Unexpected trailing data");
		}
		return tag;
	}

	/**
	 * Every parse error in this stub is an unchecked IllegalArgumentException; Minecraft's
	 * parseCompoundFully reports malformed text with the checked CommandSyntaxException.
	 */
	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at position " + cursor + ": " + text);
	}

	private void skipWhitespace() {
		while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
			cursor++;
		}
	}

	private boolean peek(char c) {
		skipWhitespace();
		return cursor < text.length() && text.charAt(cursor) == c;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("Expected '" + c + "'");
		}
		cursor++;
	}

	private Tag readValue() {
		skipWhitespace();
		if (cursor >= text.length()) {
			throw error("Expected value");
		}
		char c = text.charAt(cursor);
		if (c == '{') {
			return readCompound();
		}
		if (c == '[') {
			return readListOrArray();
		}
		if (c == '"' || c == '\'') {
			return StringTag.valueOf(readQuoted());
		}
		return typed(readUnquoted());
	}

	private CompoundTag readCompound() {
		expect('{');
		CompoundTag tag = new CompoundTag();
		while (!peek('}')) {
			boolean quoted = peek('"') || peek('\'');
			String key = quoted ? readQuoted() : readUnquoted();
			if (!quoted && key.isEmpty()) {
				throw error("Expected key");
			}
			expect(':');
			tag.put(key, readValue());
			if (!peek(',')) {
				break;
			}
			cursor++;
		}
		expect('}');
		return tag;
	}

	private Tag readListOrArray() {
		expect('[');
		skipWhitespace();
		if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) {
			char kind = text.charAt(cursor);
			cursor += 2;
			List<Tag> values = readElements();
			return switch (kind) {
				case 'B' -> {
					byte[] data = new byte[values.size()];
					for (int i = 0; i < data.length; i++) {
						data[i] = number(values.get(i)).byteValue();
					}
					yield new ByteArrayTag(data);
				}
				case 'I' -> {
					int[] data = new int[values.size()];
					for (int i = 0; i < data.length; i++) {
						data[i] = number(values.get(i)).intValue();
					}
					yield new IntArrayTag(data);
				}
				default -> {
					long[] data = new long[values.size()];
					for (int i = 0; i < data.length; i++) {
						data[i] = number(values.get(i)).longValue();
					}
					yield new LongArrayTag(data);
				}
			};
		}
		ListTag list = new ListTag();
		list.addAll(readElements());
		return list;
	}

	private NumericTag number(Tag tag) {
		if (tag instanceof NumericTag number) {
			return number;
		}
		throw error("Expected a number in array, found " + tag);
	}

	private List<Tag> readElements() {
		List<Tag> values = new ArrayList<>();
		while (!peek(']')) {
			values.add(readValue());
			if (!peek(',')) {
				break;
			}
			cursor++;
		}
		expect(']');
		return values;
	}

	private String readQuoted() {
		char quote = text.charAt(cursor++);
		StringBuilder out = new StringBuilder();
		while (cursor < text.length()) {
			char c = text.charAt(cursor++);
			if (c == quote) {
				return out.toString();
			}
			if (c == '\\') {
				if (cursor >= text.length()) {
					break;
				}
				char escaped = text.charAt(cursor++);
				switch (escaped) {
					case 'n' -> out.append('\n');
					case 't' -> out.append('\t');
					case 'r' -> out.append('\r');
					case 'b' -> out.append('\b');
					case 'f' -> out.append('\f');
					case 's' -> out.append(' ');
					case 'u' -> {
						if (cursor + 4 > text.length()) {
							throw error("Bad unicode escape");
						}
						out.append((char) Integer.parseInt(text.substring(cursor, cursor + 4), 16));
						cursor += 4;
					}
					default -> out.append(escaped);
				}
			} else {
				out.append(c);
			}
		}
		throw error("Unclosed quoted string");
	}

	private String readUnquoted() {
		skipWhitespace();
		int start = cursor;
		while (cursor < text.length() && isUnquoted(text.charAt(cursor))) {
			cursor++;
		}
		return text.substring(start, cursor);
	}

	private static boolean isUnquoted(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
	}

	/** The typed value of an unquoted word: a number by its suffix, true/false as bytes, else a string. */
	private Tag typed(String word) {
		if (word.isEmpty()) {
			throw error("Expected value");
		}
		try {
			char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
			String body = word.substring(0, word.length() - 1);
			switch (suffix) {
				case 'b' -> {
					if (INTEGER.matcher(body).matches()) {
						return ByteTag.valueOf(Byte.parseByte(body));
					}
				}
				case 's' -> {
					if (INTEGER.matcher(body).matches()) {
						return ShortTag.valueOf(Short.parseShort(body));
					}
				}
				case 'l' -> {
					if (INTEGER.matcher(body).matches()) {
						return LongTag.valueOf(Long.parseLong(body));
					}
				}
				case 'f' -> {
					if (DOUBLE.matcher(body).matches()) {
						return FloatTag.valueOf(Float.parseFloat(body));
					}
				}
				case 'd' -> {
					if (DOUBLE.matcher(body).matches()) {
						return DoubleTag.valueOf(Double.parseDouble(body));
					}
				}
				default -> {
				}
			}
			if (INTEGER.matcher(word).matches()) {
				return IntTag.valueOf(Integer.parseInt(word));
			}
			if (DOUBLE.matcher(word).matches()) {
				return DoubleTag.valueOf(Double.parseDouble(word));
			}
		} catch (NumberFormatException outOfRange) {
			throw error("Number out of range: " + word);
		}
		if (word.equalsIgnoreCase("true")) {
			return ByteTag.valueOf(true);
		}
		if (word.equalsIgnoreCase("false")) {
			return ByteTag.valueOf(false);
		}
		return StringTag.valueOf(word);
	}
}
