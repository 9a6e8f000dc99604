// Stand-in for Minecraft's Language (the game cannot be had here): the texts of assets/minecraft/lang/en_us.json
// (the stand-in's, with the few game texts the mod uses), then of assets/norlavio/lang/en_us.json, on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
	private static final List<String> LANGUAGE_FILES =
		List.of("assets/minecraft/lang/en_us.json", "assets/norlavio/lang/en_us.json");
	private static volatile Language instance;

	private final Map<String, String> texts;

	private Language(Map<String, String> texts) {
		this.texts = texts;
	}

	public static Language getInstance() {
		Language loaded = instance;
		if (loaded == null) {
			Map<String, String> texts = new HashMap<>();
			ClassLoader loader = Language.class.getClassLoader();
			for (String file : LANGUAGE_FILES) {
				try {
					for (URL url : Collections.list(loader.getResources(file))) {
						try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
							for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
								// Texts are stored exactly as written, while Minecraft's loader
								// rewrites format codes such as %d or %.1f to %s first.
								texts.put(entry.getKey(), entry.getValue().getAsString());
							}
						}
					}
				} catch (IOException failed) {
					throw new UncheckedIOException("Cannot read " + file, failed);
				}
			}
			instance = loaded = new Language(texts);
		}
		return loaded;
	}

	public boolean has(String key) {
		return texts.containsKey(key);
	}

	public String getOrDefault(String key, String fallback) {
		return texts.getOrDefault(key, fallback);
	}
}
