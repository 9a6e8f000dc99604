// Stand-in for Minecraft's RegistryOps: another format's DynamicOps, passed through (the game cannot be had here).
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.nio.ByteBuffer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;

	private RegistryOps(DynamicOps<T> delegate) {
		this.delegate = delegate;
	}

	public static <T> RegistryOps<T> create(DynamicOps<T> delegate, net.minecraft.core.HolderLookup.Provider registries) {
		return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate);
	}

	@Override
	public T empty() {
		return delegate.empty();
	}

	@Override
	public T createNumeric(Number value) {
		return delegate.createNumeric(value);
	}

	@Override
	public T createByte(byte value) {
		return delegate.createByte(value);
	}

	@Override
	public T createShort(short value) {
		return delegate.createShort(value);
	}

	@Override
	public T createInt(int value) {
		return delegate.createInt(value);
	}

	@Override
	public T createLong(long value) {
		return delegate.createLong(value);
	}

	@Override
	public T createFloat(float value) {
		return delegate.createFloat(value);
	}

	@Override
	public T createDouble(double value) {
		return delegate.createDouble(value);
	}

	@Override
	public T createBoolean(boolean value) {
		return delegate.createBoolean(value);
	}

	@Override
	public T createString(String value) {
		return delegate.createString(value);
	}

	@Override
	public T createList(Stream<T> input) {
		return delegate.createList(input);
	}

	@Override
	public T createByteList(ByteBuffer input) {
		return delegate.createByteList(input);
	}

	@Override
	public T createIntList(IntStream input) {
		return delegate.createIntList(input);
	}

	@Override
	public T createLongList(LongStream input) {
		return delegate.createLongList(input);
	}

	@Override
	public T createMap(Stream<Pair<T, T>> map) {
		return delegate.createMap(map);
	}

	@Override
	public DataResult<Number> getNumberValue(T input) {
		return delegate.getNumberValue(input);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(T input) {
		return delegate.getBooleanValue(input);
	}

	@Override
	public DataResult<String> getStringValue(T input) {
		return delegate.getStringValue(input);
	}

	@Override
	public DataResult<Stream<T>> getStream(T input) {
		return delegate.getStream(input);
	}

	@Override
	public DataResult<Stream<Pair<T, T>>> getMapValues(T input) {
		return delegate.getMapValues(input);
	}

	@Override
	public DataResult<MapLike<T>> getMap(T input) {
		return delegate.getMap(input);
	}

	@Override
	public DataResult<T> mergeToMap(T map, T key, T value) {
		return delegate.mergeToMap(map, key, value);
	}

	@Override
	public DataResult<T> mergeToPrimitive(T prefix, T value) {
		return delegate.mergeToPrimitive(prefix, value);
	}

	@Override
	public RecordBuilder<T> mapBuilder() {
		return new RecordBuilder.MapBuilder<>(this);
	}

	@Override
	public <U> U convertTo(DynamicOps<U> outOps, T input) {
		return delegate.convertTo(outOps instanceof RegistryOps<U> ops ? ops.delegate : outOps, input);
	}
}
