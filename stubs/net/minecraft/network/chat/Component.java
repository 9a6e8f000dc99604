// Stand-in for Minecraft's Component, chat and screen text built from literal and translated parts (the game cannot be had here).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
	Style getStyle();

	ComponentContents getContents();

	List<Component> getSiblings();

	/** The whole text: own contents, then each sibling. */
	@Override
	default String getString() {
		StringBuilder out = new StringBuilder(getContents().text());
		for (Component sibling : getSiblings()) {
			out.append(sibling.getString());
		}
		return out.toString();
	}

	default MutableComponent copy() {
		return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
	}

	/** The text one character at a time, each with the style in force at it. */
	default FormattedCharSequence getVisualOrderText() {
		return sink -> visit(this, Style.EMPTY, sink, new int[1]);
	}

	private static boolean visit(Component component, Style parent, net.minecraft.util.FormattedCharSink sink, int[] position) {
		Style style = component.getStyle().applyTo(parent);
		String text = component.getContents().text();
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			if (!sink.accept(position[0]++, style, text.codePointAt(i))) {
				return false;
			}
		}
		for (Component sibling : component.getSiblings()) {
			if (!visit(sibling, style, sink, position)) {
				return false;
			}
		}
		return true;
	}

	static MutableComponent literal(String text) {
		return MutableComponent.create(new PlainTextContents(text));
	}

	static MutableComponent empty() {
		return MutableComponent.create(PlainTextContents.EMPTY);
	}

	static MutableComponent translatable(String key, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, null, args));
	}

	static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
		return MutableComponent.create(new TranslatableContents(key, fallback, args));
	}
}
