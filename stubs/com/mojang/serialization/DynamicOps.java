// Stand-in for DataFixerUpper's DynamicOps: how one data format builds and reads values (DataFixerUpper cannot be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
	T empty();

	T createNumeric(Number value);

	default T createByte(byte value) {
		return createNumeric(value);
	}

	default T createShort(short value) {
		return createNumeric(value);
	}

	default T createInt(int value) {
		return createNumeric(value);
	}

	default T createLong(long value) {
		return createNumeric(value);
	}

	default T createFloat(float value) {
		return createNumeric(value);
	}

	default T createDouble(double value) {
		return createNumeric(value);
	}

	default T createBoolean(boolean value) {
		return createByte((byte) (value ? 1 : 0));
	}

	T createString(String value);

	T createList(Stream<T> input);

	default T createByteList(ByteBuffer input) {
		return createList(IntStream.range(0, input.capacity()).mapToObj(i -> createByte(input.get(i))));
	}

	default T createIntList(IntStream input) {
		return createList(input.mapToObj(this::createInt));
	}

	default T createLongList(LongStream input) {
		return createList(input.mapToObj(this::createLong));
	}

	T createMap(Stream<Pair<T, T>> map);

	DataResult<Number> getNumberValue(T input);

	default DataResult<Boolean> getBooleanValue(T input) {
		return getNumberValue(input).map(number -> number.byteValue() != 0);
	}

	DataResult<String> getStringValue(T input);

	DataResult<Stream<T>> getStream(T input);

	DataResult<Stream<Pair<T, T>>> getMapValues(T input);

	default DataResult<MapLike<T>> getMap(T input) {
		return getMapValues(input).flatMap(entries -> {
			try {
				// The merge function makes a duplicate key keep its later value here, so the catch
				// below never runs for duplicates; in DataFixerUpper the collector fails on them
				// and gives an error result.
				return DataResult.success(MapLike.forMap(entries.collect(java.util.stream.Collectors.toMap(
						Pair::getFirst, Pair::getSecond, (first, second) -> second, java.util.LinkedHashMap::new)), this));
			} catch (IllegalStateException duplicate) {
				return DataResult.error(() -> "Error reading map: " + duplicate.getMessage());
			}
		});
	}

	default DataResult<T> get(T input, String key) {
		return getMap(input).flatMap(map -> {
			T value = map.get(key);
			return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
		});
	}

	DataResult<T> mergeToMap(T map, T key, T value);

	default DataResult<T> mergeToPrimitive(T prefix, T value) {
		if (!prefix.equals(empty())) {
			return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
		}
		return DataResult.success(value);
	}

	default RecordBuilder<T> mapBuilder() {
		return new RecordBuilder.MapBuilder<>(this);
	}

	<U> U convertTo(DynamicOps<U> outOps, T input);

	default <U> U convertList(DynamicOps<U> outOps, T input) {
		return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(element -> convertTo(outOps, element)));
	}

	default <U> U convertMap(DynamicOps<U> outOps, T input) {
		return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
				.map(entry -> Pair.of(convertTo(outOps, entry.getFirst()), convertTo(outOps, entry.getSecond()))));
	}
}
