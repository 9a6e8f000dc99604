// Stand-in for Minecraft's Holder (the game cannot be had here).
package net.minecraft.core;

public interface Holder<T> {
	T value();

	static <T> Holder<T> direct(T value) {
		return new Direct<>(value);
	}

	/** A holder of a value that is not in a registry. */
	record Direct<T>(T value) implements Holder<T> {
	}

	/** The holder of a registered value; a registry hands out one per value. */
	final class Reference<T> implements Holder<T> {
		private final T value;

		Reference(T value) {
			this.value = value;
		}

		@Override
		public T value() {
			return value;
		}
	}
}
