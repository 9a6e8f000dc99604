// Stand-in for Minecraft's Style, the colour, decorations and click action of text (the game cannot be had here).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * Immutable: each with method returns a new Style, and applyTo fills unset fields from a parent.
 */
public final class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

	/**
	 * The colour is a plain RGB Integer here, where the game's Style holds a TextColor, and this
	 * stub has no font, insertion, hover event or shadow colour.
	 */
	private final Integer color;
	final Boolean bold;
	final Boolean italic;
	final Boolean underlined;
	final Boolean strikethrough;
	final Boolean obfuscated;
	private final ClickEvent clickEvent;

	private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
			ClickEvent clickEvent) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.clickEvent = clickEvent;
	}

	/** The RGB colour, null when unset. */
	public Integer getColor() {
		return color;
	}

	public Style withColor(Integer color) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withColor(ChatFormatting color) {
		return withColor(color == null ? null : color.getColor());
	}

	public Style withBold(Boolean bold) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withItalic(Boolean italic) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withUnderlined(Boolean underlined) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withStrikethrough(Boolean strikethrough) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withObfuscated(Boolean obfuscated) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style withClickEvent(ClickEvent clickEvent) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case UNDERLINE -> withUnderlined(true);
			case STRIKETHROUGH -> withStrikethrough(true);
			case OBFUSCATED -> withObfuscated(true);
			case RESET -> EMPTY;
			default -> withColor(format);
		};
	}

	/** This style with every unset field taken from {@code parent}. */
	public Style applyTo(Style parent) {
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
				strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
				clickEvent != null ? clickEvent : parent.clickEvent);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Style style && Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
				&& Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
				&& Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated)
				&& Objects.equals(clickEvent, style.clickEvent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
				+ ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + "}";
	}
}
