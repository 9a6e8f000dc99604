// Stand-in for Minecraft's ComponentSerialization: the codec of text components (plain string, list, or map with
// text/translate/with/fallback/extra and the style fields) (the game cannot be had here).
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Encodes a component as a map and decodes a string, list or map back, recursing into translation
 * arguments and extra siblings.
 */
public final class ComponentSerialization {
	public static final Codec<Component> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
			return ops.mergeToPrimitive(prefix, write(input, ops));
		}

		@Override
		public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
			return read(ops, input).map(component -> Pair.of(component, ops.empty()));
		}
	};

	private static final Map<String, BiFunction<Style, Boolean, Style>> FLAGS = Map.of(
			"bold", Style::withBold,
			"italic", Style::withItalic,
			"underlined", Style::withUnderlined,
			"strikethrough", Style::withStrikethrough,
			"obfuscated", Style::withObfuscated);
	private static final Map<String, Function<Style, Boolean>> FLAG_VALUES = Map.of(
			"bold", style -> style.bold,
			"italic", style -> style.italic,
			"underlined", style -> style.underlined,
			"strikethrough", style -> style.strikethrough,
			"obfuscated", style -> style.obfuscated);

	private ComponentSerialization() {
	}

	private static <T> T write(Component component, DynamicOps<T> ops) {
		RecordBuilder<T> map = ops.mapBuilder();
		if (component.getContents() instanceof TranslatableContents translatable) {
			map.add("translate", ops.createString(translatable.getKey()));
			if (translatable.getFallback() != null) {
				map.add("fallback", ops.createString(translatable.getFallback()));
			}
			if (translatable.getArgs().length > 0) {
				List<T> args = new ArrayList<>();
				for (Object arg : translatable.getArgs()) {
					args.add(switch (arg) {
						case Component argument -> write(argument, ops);
						case Integer number -> ops.createInt(number);
						case Long number -> ops.createLong(number);
						case Number number -> ops.createDouble(number.doubleValue());
						case Boolean flag -> ops.createBoolean(flag);
						default -> ops.createString(String.valueOf(arg));
					});
				}
				map.add("with", ops.createList(args.stream()));
			}
		} else {
			// Plain text is always written as a map here, even with no style or siblings, whereas
			// the game's codec collapses such a component to a bare string.
			map.add("text", ops.createString(component.getContents().text()));
		}
		// Only the colour and the five boolean flags are written, so a click event is lost; the
		// game's codec also carries click and hover events, font and insertion.
		Style style = component.getStyle();
		if (style.getColor() != null) {
			map.add("color", ops.createString(colorName(style.getColor())));
		}
		FLAG_VALUES.forEach((name, value) -> {
			if (value.apply(style) != null) {
				map.add(name, ops.createBoolean(value.apply(style)));
			}
		});
		if (!component.getSiblings().isEmpty()) {
			map.add("extra", ops.createList(component.getSiblings().stream().map(sibling -> write(sibling, ops))));
		}
		return map.build(ops.empty()).getOrThrow();
	}

	private static String colorName(int rgb) {
		for (ChatFormatting format : ChatFormatting.values()) {
			if (format.getColor() != null && format.getColor() == rgb) {
				return format.getName();
			}
		}
		return String.format("#%06X", rgb);
	}

	private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
		DataResult<String> text = ops.getStringValue(input);
		if (text.isSuccess()) {
			return text.map(Component::literal);
		}
		DataResult<MapLike<T>> map = ops.getMap(input);
		if (map.isError()) {
			return ops.getStream(input).flatMap(elements -> {
				List<T> parts = elements.toList();
				if (parts.isEmpty()) {
					return DataResult.error(() -> "Empty component list");
				}
				DataResult<MutableComponent> result = read(ops, parts.get(0)).map(Component::copy);
				for (T part : parts.subList(1, parts.size())) {
					result = result.flatMap(first -> read(ops, part).map(first::append));
				}
				return result.map(Function.identity());
			});
		}
		return map.flatMap(fields -> readMap(ops, fields));
	}

	private static <T> DataResult<Component> readMap(DynamicOps<T> ops, MapLike<T> fields) {
		MutableComponent component;
		T translate = fields.get("translate");
		T text = fields.get("text");
		// Only translate and text contents are understood here; the game also reads score,
		// selector, keybind and nbt contents.
		if (translate != null) {
			String key = ops.getStringValue(translate).result().orElse(null);
			if (key == null) {
				return DataResult.error(() -> "translate is not a string");
			}
			String fallback = fields.get("fallback") == null ? null : ops.getStringValue(fields.get("fallback")).result().orElse(null);
			List<Object> args = new ArrayList<>();
			if (fields.get("with") != null) {
				List<T> with = ops.getStream(fields.get("with")).result().map(java.util.stream.Stream::toList).orElse(null);
				if (with == null) {
					return DataResult.error(() -> "with is not a list");
				}
				for (T arg : with) {
					DataResult<Component> parsed = read(ops, arg);
					if (parsed.isError()) {
						DataResult<Number> number = ops.getNumberValue(arg);
						if (number.isError()) {
							return parsed;
						}
						args.add(number.getOrThrow());
					} else {
						args.add(parsed.getOrThrow());
					}
				}
			}
			component = Component.translatableWithFallback(key, fallback, args.toArray());
		} else if (text != null) {
			String literal = ops.getStringValue(text).result().orElse(null);
			if (literal == null) {
				return DataResult.error(() -> "text is not a string");
			}
			component = MutableComponent.create(new PlainTextContents(literal));
		} else {
			return DataResult.error(() -> "Component has neither text nor translate");
		}
		Style style = Style.EMPTY;
		T color = fields.get("color");
		if (color != null) {
			String name = ops.getStringValue(color).result().orElse("");
			Integer rgb = parseColor(name);
			if (rgb == null) {
				return DataResult.error(() -> "Invalid color: " + name);
			}
			style = style.withColor(rgb);
		}
		for (Map.Entry<String, BiFunction<Style, Boolean, Style>> flag : FLAGS.entrySet()) {
			T value = fields.get(flag.getKey());
			if (value != null) {
				DataResult<Boolean> set = ops.getBooleanValue(value);
				if (set.isError()) {
					return DataResult.error(() -> flag.getKey() + " is not a boolean");
				}
				style = flag.getValue().apply(style, set.getOrThrow());
			}
		}
		component.setStyle(style);
		T extra = fields.get("extra");
		if (extra != null) {
			List<T> siblings = ops.getStream(extra).result().map(java.util.stream.Stream::toList).orElse(null);
			if (siblings == null) {
				return DataResult.error(() -> "extra is not a list");
			}
			for (T sibling : siblings) {
				DataResult<Component> parsed = read(ops, sibling);
				if (parsed.isError()) {
					return parsed;
				}
				component.append(parsed.getOrThrow());
			}
		}
		return DataResult.success(component);
	}

	private static Integer parseColor(String name) {
		if (name.startsWith("#") && name.length() == 7) {
			try {
				return Integer.parseInt(name.substring(1), 16);
			} catch (NumberFormatException invalid) {
				return null;
			}
		}
		for (ChatFormatting format : ChatFormatting.values()) {
			if (format.getColor() != null && format.getName().equals(name)) {
				return format.getColor();
			}
		}
		return null;
	}
}
