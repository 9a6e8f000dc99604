// Stand-in for Minecraft's ExtraCodecs: codecs that carry a whole NBT tag or JSON element through any format (the game cannot be had here).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ExtraCodecs {
	public static final Codec<Tag> NBT = converting(NbtOps.INSTANCE);
	public static final Codec<JsonElement> JSON = converting(JsonOps.INSTANCE);

	private ExtraCodecs() {
	}

	private static <V> Codec<V> converting(DynamicOps<V> own) {
		return new Codec<>() {
			@Override
			public <T> DataResult<T> encode(V input, DynamicOps<T> ops, T prefix) {
				return ops.mergeToPrimitive(prefix, own.convertTo(ops, input));
			}

			@Override
			public <T> DataResult<Pair<V, T>> decode(DynamicOps<T> ops, T input) {
				return DataResult.success(Pair.of(ops.convertTo(own, input), ops.empty()));
			}
		};
	}
}
