// Stand-in for DataFixerUpper's Dynamic, a value paired with the ops of its format (DataFixerUpper cannot be had here).
package com.mojang.serialization;

public class Dynamic<T> {
	private final DynamicOps<T> ops;
	private final T value;

	public Dynamic(DynamicOps<T> ops, T value) {
		this.ops = ops;
		this.value = value == null ? ops.empty() : value;
	}

	public DynamicOps<T> getOps() {
		return ops;
	}

	public T getValue() {
		return value;
	}

	public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
		return new Dynamic<>(outOps, ops.convertTo(outOps, value));
	}

	public OptionalDynamic<T> get(String key) {
		return new OptionalDynamic<>(ops, ops.get(value, key).map(found -> new Dynamic<>(ops, found)));
	}

	public DataResult<String> asString() {
		return ops.getStringValue(value);
	}

	public String asString(String fallback) {
		return asString().result().orElse(fallback);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
