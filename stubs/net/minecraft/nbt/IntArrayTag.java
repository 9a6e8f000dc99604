// Stand-in for Minecraft's IntArrayTag, an NBT array of int (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements CollectionTag {
	private final int[] data;

	public IntArrayTag(int[] data) {
		this.data = data;
	}

	public int[] getAsIntArray() {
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
		return TAG_INT_ARRAY;
	}

	@Override
	public IntArrayTag copy() {
		return new IntArrayTag(data.clone());
	}

	@Override
	public int sizeInBytes() {
		return 24 + 4 * data.length;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (int value : data) {
			output.writeInt(value);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IntArrayTag array && Arrays.equals(data, array.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[I;");
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				out.append(',');
			}
			out.append(data[i]);
		}
		return out.append(']').toString();
	}
}
