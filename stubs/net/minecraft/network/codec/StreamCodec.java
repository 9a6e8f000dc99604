// Stand-in for Minecraft's StreamCodec, which writes a value to a buffer and reads it back (the game cannot be had here).
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
	V decode(B buffer);

	void encode(B buffer, V value);
}
