// Stand-in for Minecraft's ByteTag, an NBT byte value (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
	public static final ByteTag ZERO = new ByteTag((byte) 0);
	public static final ByteTag ONE = new ByteTag((byte) 1);

	public static ByteTag valueOf(byte value) {
		// This makes a new tag on every call, while Minecraft returns one cached tag per byte
		// value.
		return new ByteTag(value);
	}

	public static ByteTag valueOf(boolean value) {
		return value ? ONE : ZERO;
	}

	@Override
	public byte getId() {
		return TAG_BYTE;
	}

	@Override
	public ByteTag copy() {
		return this;
	}

	@Override
	public int sizeInBytes() {
		return 9;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeByte(value);
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "b";
	}
}
