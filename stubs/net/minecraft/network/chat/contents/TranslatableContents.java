// Stand-in for Minecraft's TranslatableContents: a translation key resolved against the stand-in Language's texts
// (a missing key shows its fallback, else the key) (the game cannot be had here).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Resolves its key through Language when text() is called, then fills the arguments in.
 */
public final class TranslatableContents implements ComponentContents {
	private final String key;
	private final String fallback;
	private final Object[] args;

	public TranslatableContents(String key, String fallback, Object[] args) {
		this.key = key;
		this.fallback = fallback;
		this.args = args;
	}

	public String getKey() {
		return key;
	}

	public String getFallback() {
		return fallback;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String text() {
		return format(Language.getInstance().getOrDefault(key, fallback != null ? fallback : key));
	}

	/** Fills %s (in turn) and %n$s (by position) with the arguments; %% is a percent sign. */
	private String format(String format) {
		StringBuilder out = new StringBuilder();
		int next = 0;
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			if (c != '%' || i + 1 >= format.length()) {
				out.append(c);
				i++;
				continue;
			}
			char d = format.charAt(i + 1);
			if (d == '%') {
				out.append('%');
				i += 2;
			} else if (d == 's') {
				out.append(argument(next++));
				i += 2;
			} else {
				int end = i + 1;
				while (end < format.length() && Character.isDigit(format.charAt(end))) {
					end++;
				}
				if (end > i + 1 && end + 1 < format.length() && format.charAt(end) == '$' && format.charAt(end + 1) == 's') {
					out.append(argument(Integer.parseInt(format.substring(i + 1, end)) - 1));
					i = end + 2;
				} else {
					out.append(c);
					i++;
				}
			}
		}
		return out.toString();
	}

	/**
	 * An out-of-range index gives empty text in this stub, whereas the game treats the whole
	 * format as invalid and shows it unfilled.
	 */
	private String argument(int index) {
		if (index < 0 || index >= args.length) {
			return "";
		}
		Object arg = args[index];
		return arg instanceof Component component ? component.getString() : String.valueOf(arg);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TranslatableContents contents && key.equals(contents.key)
				&& Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, fallback, Arrays.hashCode(args));
	}

	@Override
	public String toString() {
		return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
	}
}
