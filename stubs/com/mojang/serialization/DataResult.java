// Stand-in for DataFixerUpper's DataResult: a value, or an error message with an optional partial value (DataFixerUpper cannot be had here).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> message;

	private DataResult(R value, Supplier<String> message) {
		this.value = value;
		this.message = message;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public static <R> DataResult<R> error(Supplier<String> message, R partial) {
		return new DataResult<>(partial, message);
	}

	public boolean isSuccess() {
		return message == null;
	}

	public boolean isError() {
		return message != null;
	}

	public Optional<R> result() {
		return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
	}

	/** The error message, empty on success. */
	public Optional<String> error() {
		return isError() ? Optional.of(message.get()) : Optional.empty();
	}

	public R getOrThrow() {
		return getOrThrow(IllegalStateException::new);
	}

	public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
		if (isError()) {
			throw exception.apply(message.get());
		}
		return value;
	}

	/** The value, or on error the partial value if any after handing the message to {@code onError}. */
	public Optional<R> resultOrPartial(Consumer<String> onError) {
		if (isError()) {
			onError.accept(message.get());
		}
		return Optional.ofNullable(value);
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
		return new DataResult<>(value == null ? null : function.apply(value), message);
	}

	public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
		if (isError()) {
			// On error the partial value is dropped; DataFixerUpper applies the function to it and
			// joins both messages.
			return new DataResult<>(null, message);
		}
		return function.apply(value);
	}

	@Override
	public String toString() {
		return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "']";
	}
}
