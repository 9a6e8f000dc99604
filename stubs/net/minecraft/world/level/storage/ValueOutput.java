// Stand-in for Minecraft's ValueOutput, where a block entity or entity writes its saved data (the game cannot be had here).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueOutput {
	<T> void store(String key, Codec<T> codec, T value);

	/** Writes the fields of {@code value} straight into this output. */
	<T> void store(MapCodec<T> codec, T value);

	void putString(String key, String value);

	void putInt(String key, int value);

	void putLong(String key, long value);

	void putDouble(String key, double value);

	void putBoolean(String key, boolean value);

	ValueOutput child(String key);
}
