// Stand-in for Minecraft's ByteArrayTag, an NBT array of byte (the game cannot be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements CollectionTag {
	private final byte[] data;

	public ByteArrayTag(byte[] data) {
		this.data = data;
	}

	public byte[] getAsByteArray() {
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
		return TAG_BYTE_ARRAY;
	}

	@Override
	public ByteArrayTag copy() {
		return new ByteArrayTag(data.clone());
	}

	@Override
	public int sizeInBytes() {
		return 24 + 1 * data.length;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		output.write(data);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayTag array && Arrays.equals(data, array.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("[B;");
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				out.append(',');
			}
			// Each byte gets a lowercase b here, while Minecraft's text form of a byte array puts
			// an uppercase B after each element.
			out.append(data[i]).append("b");
		}
		return out.append(']').toString();
	}
}
