// Stand-in for DataFixerUpper's OptionalDynamic, a field of a Dynamic that may be missing (DataFixerUpper cannot be had here).
package com.mojang.serialization;

public final class OptionalDynamic<T> {
	private final DataResult<Dynamic<T>> delegate;

	public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) {
		this.delegate = delegate;
	}

	public DataResult<Dynamic<T>> get() {
		return delegate;
	}

	public String asString(String fallback) {
		return delegate.flatMap(Dynamic::asString).result().orElse(fallback);
	}
}
