package com.norlavio.platform;

/** Encodes values to and decodes them from a buffer. */
public interface StreamCodec<B, T> {
	/**
	 * Reads one T from the buffer, the counterpart of encode.
	 */
	T decode(B buffer);

	void encode(B buffer, T value);
}
