// Stand-in for Minecraft's CompoundTag, the NBT map of named tags (the game cannot be had here).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
	public static final Codec<CompoundTag> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
			return ops.mergeToPrimitive(prefix, NbtOps.INSTANCE.convertTo(ops, input));
		}

		@Override
		public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
			return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag
					? DataResult.success(Pair.of(tag, ops.empty()))
					: DataResult.error(() -> "Not a compound tag: " + input);
		}
	};
	private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

	private final Map<String, Tag> tags;

	public CompoundTag() {
		this(new HashMap<>());
	}

	private CompoundTag(Map<String, Tag> tags) {
		this.tags = tags;
	}

	public Tag get(String key) {
		return tags.get(key);
	}

	public Tag put(String key, Tag value) {
		if (value == null) {
			throw new IllegalArgumentException("Invalid null NBT value with key " + key);
		}
		return tags.put(key, value);
	}

	public void putString(String key, String value) {
		put(key, StringTag.valueOf(value));
	}

	public void putByte(String key, byte value) {
		put(key, ByteTag.valueOf(value));
	}

	public void putShort(String key, short value) {
		put(key, ShortTag.valueOf(value));
	}

	public void putInt(String key, int value) {
		put(key, IntTag.valueOf(value));
	}

	public void putLong(String key, long value) {
		put(key, LongTag.valueOf(value));
	}

	public void putFloat(String key, float value) {
		put(key, FloatTag.valueOf(value));
	}

	public void putDouble(String key, double value) {
		put(key, DoubleTag.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		put(key, ByteTag.valueOf(value));
	}

	public void putByteArray(String key, byte[] value) {
		put(key, new ByteArrayTag(value));
	}

	public void putIntArray(String key, int[] value) {
		put(key, new IntArrayTag(value));
	}

	public void putLongArray(String key, long[] value) {
		put(key, new LongArrayTag(value));
	}

	private Optional<NumericTag> number(String key) {
		return tags.get(key) instanceof NumericTag number ? Optional.of(number) : Optional.empty();
	}

	public Optional<Byte> getByte(String key) {
		return number(key).map(NumericTag::byteValue);
	}

	public byte getByteOr(String key, byte fallback) {
		return getByte(key).orElse(fallback);
	}

	public Optional<Short> getShort(String key) {
		return number(key).map(NumericTag::shortValue);
	}

	public short getShortOr(String key, short fallback) {
		return getShort(key).orElse(fallback);
	}

	public Optional<Integer> getInt(String key) {
		return number(key).map(NumericTag::intValue);
	}

	public int getIntOr(String key, int fallback) {
		return getInt(key).orElse(fallback);
	}

	public Optional<Long> getLong(String key) {
		return number(key).map(NumericTag::longValue);
	}

	public long getLongOr(String key, long fallback) {
		return getLong(key).orElse(fallback);
	}

	public Optional<Float> getFloat(String key) {
		return number(key).map(NumericTag::floatValue);
	}

	public float getFloatOr(String key, float fallback) {
		return getFloat(key).orElse(fallback);
	}

	public Optional<Double> getDouble(String key) {
		return number(key).map(NumericTag::doubleValue);
	}

	public double getDoubleOr(String key, double fallback) {
		return getDouble(key).orElse(fallback);
	}

	public Optional<Boolean> getBoolean(String key) {
		return number(key).map(number -> number.byteValue() != 0);
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return getBoolean(key).orElse(fallback);
	}

	public Optional<String> getString(String key) {
		Tag tag = tags.get(key);
		return tag == null ? Optional.empty() : tag.asString();
	}

	public String getStringOr(String key, String fallback) {
		return getString(key).orElse(fallback);
	}

	public Optional<byte[]> getByteArray(String key) {
		return tags.get(key) instanceof ByteArrayTag array ? Optional.of(array.getAsByteArray()) : Optional.empty();
	}

	public Optional<int[]> getIntArray(String key) {
		return tags.get(key) instanceof IntArrayTag array ? Optional.of(array.getAsIntArray()) : Optional.empty();
	}

	public Optional<long[]> getLongArray(String key) {
		return tags.get(key) instanceof LongArrayTag array ? Optional.of(array.getAsLongArray()) : Optional.empty();
	}

	public Optional<CompoundTag> getCompound(String key) {
		return tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
	}

	public CompoundTag getCompoundOrEmpty(String key) {
		return getCompound(key).orElseGet(CompoundTag::new);
	}

	public Optional<ListTag> getList(String key) {
		return tags.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
	}

	public ListTag getListOrEmpty(String key) {
		return getList(key).orElseGet(ListTag::new);
	}

	public boolean contains(String key) {
		return tags.containsKey(key);
	}

	public void remove(String key) {
		tags.remove(key);
	}

	public Set<String> keySet() {
		return tags.keySet();
	}

	public Set<Map.Entry<String, Tag>> entrySet() {
		return tags.entrySet();
	}

	public int size() {
		return tags.size();
	}

	public boolean isEmpty() {
		return tags.isEmpty();
	}

	/** Copies every entry of {@code other} in; compounds present on both sides are merged key by key. */
	public CompoundTag merge(CompoundTag other) {
		for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
			if (entry.getValue() instanceof CompoundTag incoming && tags.get(entry.getKey()) instanceof CompoundTag existing) {
				existing.merge(incoming);
			} else {
				put(entry.getKey(), entry.getValue().copy());
			}
		}
		return this;
	}

	@Override
	public byte getId() {
		return TAG_COMPOUND;
	}

	@Override
	public CompoundTag copy() {
		Map<String, Tag> copy = new HashMap<>();
		tags.forEach((key, value) -> copy.put(key, value.copy()));
		return new CompoundTag(copy);
	}

	@Override
	public int sizeInBytes() {
		int size = 48;
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			size += 28 + 2 * entry.getKey().length() + 36 + entry.getValue().sizeInBytes();
		}
		return size;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> entry : tags.entrySet()) {
			output.writeByte(entry.getValue().getId());
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
		output.writeByte(TAG_END);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag tag && tags.equals(tag.tags);
	}

	@Override
	public int hashCode() {
		return tags.hashCode();
	}

	/** SNBT text, keys in sorted order. */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("{");
		for (String key : tags.keySet().stream().sorted().toList()) {
			if (out.length() > 1) {
				out.append(',');
			}
			out.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key)).append(':').append(tags.get(key));
		}
		return out.append('}').toString();
	}
}
