// Stand-in for Minecraft's LongTag, an NBT long value (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	public static LongTag valueOf(long value) {
		return new LongTag(value);
	}

	@Override
	public byte getId() {
		return TAG_LONG;
	}

	@Override
	public LongTag copy() {
		return this;
	}

	@Override
	public int sizeInBytes() {
		return 16;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeLong(value);
	}

	@Override
	public Number box() {
		return value;
	}

	@Override
	public String toString() {
		return value + "L";
	}
}
