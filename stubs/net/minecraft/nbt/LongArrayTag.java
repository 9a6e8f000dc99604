// Stand-in for Minecraft's LongArrayTag, an NBT array of long (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements CollectionTag {
	private final long[] data;

	public LongArrayTag(long[] data) {
		this.data = data;
	}

	public long[] getAsLongArray() {
		return data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public boolean isEmpty() {
		return data.length == 0;
	}

	@Override
	public byte getId() {
		return TAG_LONG_ARRAY;
	}

	@Override
	public LongArrayTag copy() {
		return new LongArrayTag(data.clone());
	}

	@Override
	public int sizeInBytes() {
		return 24 + 8 * data.length;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (long value : data) {
			output.writeLong(value);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LongArrayTag array && Arrays.equals(data, array.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[L;");
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				out.append(',');
			}
			out.append(data[i]).append("L");
		}
		return out.append(']').toString();
	}
}
