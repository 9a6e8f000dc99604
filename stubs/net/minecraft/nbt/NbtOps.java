// Stand-in for Minecraft's NbtOps, the DynamicOps of NBT tags (the game cannot be had here).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {
	}

	@Override
	public Tag empty() {
		return EndTag.INSTANCE;
	}

	@Override
	public Tag createNumeric(Number value) {
		return DoubleTag.valueOf(value.doubleValue());
	}

	@Override
	public Tag createByte(byte value) {
		return ByteTag.valueOf(value);
	}

	@Override
	public Tag createShort(short value) {
		return ShortTag.valueOf(value);
	}

	@Override
	public Tag createInt(int value) {
		return IntTag.valueOf(value);
	}

	@Override
	public Tag createLong(long value) {
		return LongTag.valueOf(value);
	}

	@Override
	public Tag createFloat(float value) {
		return FloatTag.valueOf(value);
	}

	@Override
	public Tag createDouble(double value) {
		return DoubleTag.valueOf(value);
	}

	@Override
	public Tag createBoolean(boolean value) {
		return ByteTag.valueOf(value);
	}

	@Override
	public Tag createString(String value) {
		return StringTag.valueOf(value);
	}

	@Override
	public Tag createList(Stream<Tag> input) {
		ListTag list = new ListTag();
		input.forEach(list::add);
		return list;
	}

	@Override
	public Tag createByteList(ByteBuffer input) {
		byte[] data = new byte[input.capacity()];
		input.duplicate().clear().get(data);
		return new ByteArrayTag(data);
	}

	@Override
	public Tag createIntList(IntStream input) {
		return new IntArrayTag(input.toArray());
	}

	@Override
	public Tag createLongList(LongStream input) {
		return new LongArrayTag(input.toArray());
	}

	@Override
	public Tag createMap(Stream<Pair<Tag, Tag>> map) {
		CompoundTag tag = new CompoundTag();
		map.forEach(entry -> tag.put(key(entry.getFirst()), entry.getSecond()));
		return tag;
	}

	private static String key(Tag key) {
		return key.asString().orElseThrow(() -> new IllegalArgumentException("Map key is not a string: " + key));
	}

	@Override
	public DataResult<Number> getNumberValue(Tag input) {
		return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
	}

	@Override
	public DataResult<String> getStringValue(Tag input) {
		return input instanceof StringTag text ? DataResult.success(text.value()) : DataResult.error(() -> "Not a string: " + input);
	}

	@Override
	public DataResult<Stream<Tag>> getStream(Tag input) {
		return switch (input) {
			case ListTag list -> DataResult.success(list.stream());
			case ByteArrayTag array -> DataResult.success(IntStream.range(0, array.size()).mapToObj(i -> ByteTag.valueOf(array.getAsByteArray()[i])));
			case IntArrayTag array -> DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
			case LongArrayTag array -> DataResult.success(Arrays.stream(array.getAsLongArray()).mapToObj(LongTag::valueOf));
			default -> DataResult.error(() -> "Not a list: " + input);
		};
	}

	@Override
	public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
		if (input instanceof CompoundTag compound) {
			return DataResult.success(compound.entrySet().stream()
					.map(entry -> Pair.of((Tag) StringTag.valueOf(entry.getKey()), entry.getValue())));
		}
		return DataResult.error(() -> "Not a map: " + input);
	}

	@Override
	public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
		if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
			return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
		}
		if (!(key instanceof StringTag text)) {
			return DataResult.error(() -> "key is not a string: " + key, map);
		}
		CompoundTag merged = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
		merged.put(text.value(), value);
		return DataResult.success(merged);
	}

	@Override
	public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
		if (outOps == this) {
			@SuppressWarnings("unchecked")
			U same = (U) input;
			return same;
		}
		return switch (input) {
			case EndTag end -> outOps.empty();
			case ByteTag value -> outOps.createByte(value.byteValue());
			case ShortTag value -> outOps.createShort(value.shortValue());
			case IntTag value -> outOps.createInt(value.intValue());
			case LongTag value -> outOps.createLong(value.longValue());
			case FloatTag value -> outOps.createFloat(value.floatValue());
			case DoubleTag value -> outOps.createDouble(value.doubleValue());
			case StringTag value -> outOps.createString(value.value());
			case ByteArrayTag value -> outOps.createByteList(ByteBuffer.wrap(value.getAsByteArray()));
			case IntArrayTag value -> outOps.createIntList(Arrays.stream(value.getAsIntArray()));
			case LongArrayTag value -> outOps.createLongList(Arrays.stream(value.getAsLongArray()));
			case ListTag value -> convertList(outOps, value);
			case CompoundTag value -> convertMap(outOps, value);
			default -> throw new IllegalStateException("Unknown tag type: " + input);
		};
	}

	@Override
	public String toString() {
		return "NBT";
	}
}
