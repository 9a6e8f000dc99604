// Stand-in for Minecraft's ValueInput, where a block entity or entity reads its saved data (the game cannot be had here).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

public interface ValueInput {
	<T> Optional<T> read(String key, Codec<T> codec);

	/** Reads {@code codec}'s fields straight from this input. */
	<T> Optional<T> read(MapCodec<T> codec);

	String getStringOr(String key, String fallback);

	int getIntOr(String key, int fallback);

	boolean getBooleanOr(String key, boolean fallback);

	ValueInput childOrEmpty(String key);
}
