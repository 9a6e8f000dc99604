// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, raw or GZip compressed (the game cannot be had here).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
		try (InputStream input = Files.newInputStream(path)) {
			return readCompressed(input, accounter);
		}
	}

	public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			return read(input, accounter);
		}
	}

	public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
		// The file is opened with the default open options here; Minecraft's NbtIo opens it with
		// SYNC among its write options.
		try (OutputStream output = Files.newOutputStream(path)) {
			writeCompressed(tag, output);
		}
	}

	public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
			write(tag, output);
		}
	}

	/** Reads a named root tag, which must be a compound. */
	public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
		if (readUnnamedTag(input, accounter, true) instanceof CompoundTag compound) {
			return compound;
		}
		throw new IOException("Root tag must be a named compound tag");
	}

	/** Writes {@code tag} as a named root tag with an empty name. */
	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		output.writeUTF("");
		tag.write(output);
	}

	/** Reads a root tag without a name, as the network sends it. */
	public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
		return readUnnamedTag(input, accounter, false);
	}

	/** Writes a root tag without a name, as the network sends it. */
	public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			tag.write(output);
		}
	}

	private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter, boolean named) throws IOException {
		byte type = input.readByte();
		if (type == Tag.TAG_END) {
			return EndTag.INSTANCE;
		}
		if (named) {
			// This stub charges the root tag's name against the quota; Minecraft's NbtIo skips the
			// name without counting it.
			accounter.accountBytes(36 + 2L * input.readUTF().length());
		}
		// An IOException from a payload, such as an unknown tag id, leaves this stub unchanged;
		// Minecraft's NbtIo wraps it in a ReportedNbtException that carries a crash report.
		return readPayload(type, input, accounter);
	}

	private static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
		switch (type) {
			case Tag.TAG_END -> {
				accounter.accountBytes(8);
				return EndTag.INSTANCE;
			}
			case Tag.TAG_BYTE -> {
				accounter.accountBytes(9);
				return ByteTag.valueOf(input.readByte());
			}
			case Tag.TAG_SHORT -> {
				accounter.accountBytes(10);
				return ShortTag.valueOf(input.readShort());
			}
			case Tag.TAG_INT -> {
				accounter.accountBytes(12);
				return IntTag.valueOf(input.readInt());
			}
			case Tag.TAG_LONG -> {
				accounter.accountBytes(16);
				return LongTag.valueOf(input.readLong());
			}
			case Tag.TAG_FLOAT -> {
				accounter.accountBytes(12);
				return FloatTag.valueOf(input.readFloat());
			}
			case Tag.TAG_DOUBLE -> {
				accounter.accountBytes(16);
				return DoubleTag.valueOf(input.readDouble());
			}
			case Tag.TAG_BYTE_ARRAY -> {
				int length = length(input);
				accounter.accountBytes(24 + (long) length);
				byte[] data = new byte[length];
				input.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_STRING -> {
				String text = input.readUTF();
				accounter.accountBytes(36 + 2L * text.length());
				return StringTag.valueOf(text);
			}
			case Tag.TAG_LIST -> {
				accounter.pushDepth();
				try {
					byte elementType = input.readByte();
					int length = length(input);
					if (elementType == Tag.TAG_END && length > 0) {
						throw new IOException("Missing type on ListTag");
					}
					accounter.accountBytes(36 + 4L * length);
					List<Tag> elements = new ArrayList<>(Math.min(length, 512));
					for (int i = 0; i < length; i++) {
						elements.add(readPayload(elementType, input, accounter));
					}
					ListTag list = new ListTag(elements);
					list.unwrap();
					return list;
				} finally {
					accounter.popDepth();
				}
			}
			case Tag.TAG_COMPOUND -> {
				accounter.pushDepth();
				try {
					accounter.accountBytes(48);
					CompoundTag compound = new CompoundTag();
					byte entryType;
					while ((entryType = input.readByte()) != Tag.TAG_END) {
						String key = input.readUTF();
						accounter.accountBytes(28 + 2L * key.length());
						Tag value = readPayload(entryType, input, accounter);
						if (compound.put(key, value) == null) {
							accounter.accountBytes(36);
						}
					}
					return compound;
				} finally {
					accounter.popDepth();
				}
			}
			case Tag.TAG_INT_ARRAY -> {
				int length = length(input);
				accounter.accountBytes(24 + 4L * length);
				int[] data = new int[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readInt();
				}
				return new IntArrayTag(data);
			}
			case Tag.TAG_LONG_ARRAY -> {
				int length = length(input);
				accounter.accountBytes(24 + 8L * length);
				long[] data = new long[length];
				for (int i = 0; i < length; i++) {
					data[i] = input.readLong();
				}
				return new LongArrayTag(data);
			}
			default -> throw new IOException("Invalid tag id: " + type);
		}
	}

	private static int length(DataInput input) throws IOException {
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("Negative length in NBT: " + length);
		}
		return length;
	}
}
