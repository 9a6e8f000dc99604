// Stand-in for Minecraft's FriendlyByteBuf: Minecraft's wire encodings (varints, strings, UUIDs, block
// positions, NBT...) over a netty buffer (the game cannot be had here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Wraps a netty ByteBuf and writes Minecraft's wire forms through it, but unlike the game's
 * FriendlyByteBuf, which itself extends ByteBuf, this stub is no ByteBuf and passes on only the
 * few plain reads and writes it declares.
 */
public class FriendlyByteBuf {
	private static final int MAX_STRING_LENGTH = 32767;

	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public FriendlyByteBuf writeVarInt(int value) {
		while ((value & ~0x7F) != 0) {
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = source.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new RuntimeException("VarInt too big");
	}

	public FriendlyByteBuf writeVarLong(long value) {
		while ((value & ~0x7FL) != 0) {
			source.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		source.writeByte((int) value);
		return this;
	}

	public long readVarLong() {
		long value = 0;
		for (int shift = 0; shift < 70; shift += 7) {
			byte b = source.readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new RuntimeException("VarLong too big");
	}

	public FriendlyByteBuf writeUtf(String text) {
		return writeUtf(text, MAX_STRING_LENGTH);
	}

	public FriendlyByteBuf writeUtf(String text, int maxLength) {
		if (text.length() > maxLength) {
			throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength * 3) {
			throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
		}
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	public String readUtf(int maxLength) {
		int bytes = readVarInt();
		if (bytes > maxLength * 3) {
			throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
		}
		if (bytes < 0) {
			throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
		}
		if (bytes > source.readableBytes()) {
			throw new IndexOutOfBoundsException("Not enough bytes in buffer, expected " + bytes + ", but got " + source.readableBytes());
		}
		String text = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
		source.skipBytes(bytes);
		if (text.length() > maxLength) {
			throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
		}
		return text;
	}

	public FriendlyByteBuf writeUUID(UUID id) {
		source.writeLong(id.getMostSignificantBits());
		source.writeLong(id.getLeastSignificantBits());
		return this;
	}

	public UUID readUUID() {
		return new UUID(source.readLong(), source.readLong());
	}

	public FriendlyByteBuf writeByteArray(byte[] bytes) {
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	public byte[] readByteArray(int maxLength) {
		int length = readVarInt();
		if (length < 0 || length > maxLength) {
			throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
		}
		byte[] bytes = new byte[length];
		source.readBytes(bytes);
		return bytes;
	}

	public FriendlyByteBuf writeEnum(Enum<?> value) {
		return writeVarInt(value.ordinal());
	}

	public <T extends Enum<T>> T readEnum(Class<T> type) {
		return type.getEnumConstants()[readVarInt()];
	}

	public FriendlyByteBuf writeIdentifier(Identifier id) {
		return writeUtf(id.toString());
	}

	public Identifier readIdentifier() {
		return Identifier.parse(readUtf(MAX_STRING_LENGTH));
	}

	/** Packs x in 26 bits, z in 26 bits and y in 12 bits, as the game does. */
	public FriendlyByteBuf writeBlockPos(net.minecraft.core.BlockPos pos) {
		source.writeLong((pos.getX() & 0x3FFFFFFL) << 38 | (pos.getZ() & 0x3FFFFFFL) << 12 | pos.getY() & 0xFFFL);
		return this;
	}

	public net.minecraft.core.BlockPos readBlockPos() {
		long packed = source.readLong();
		return new net.minecraft.core.BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
	}

	/** Writes a tag without a name; null is written as the end tag. */
	public FriendlyByteBuf writeNbt(Tag tag) {
		try {
			NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(source));
		} catch (IOException failed) {
			throw new UncheckedIOException(failed);
		}
		return this;
	}

	/** Reads a tag written by {@link #writeNbt}; null for the end tag. */
	public Tag readNbt(NbtAccounter accounter) {
		try {
			Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(source), accounter);
			return tag instanceof EndTag ? null : tag;
		} catch (IOException failed) {
			throw new UncheckedIOException(failed);
		}
	}

	public FriendlyByteBuf writeBoolean(boolean value) {
		source.writeBoolean(value);
		return this;
	}

	public boolean readBoolean() {
		return source.readBoolean();
	}

	public FriendlyByteBuf writeByte(int value) {
		source.writeByte(value);
		return this;
	}

	public byte readByte() {
		return source.readByte();
	}

	public short readUnsignedByte() {
		return source.readUnsignedByte();
	}

	public FriendlyByteBuf writeInt(int value) {
		source.writeInt(value);
		return this;
	}

	public int readInt() {
		return source.readInt();
	}

	public FriendlyByteBuf writeLong(long value) {
		source.writeLong(value);
		return this;
	}

	public long readLong() {
		return source.readLong();
	}

	public FriendlyByteBuf readBytes(byte[] bytes) {
		source.readBytes(bytes);
		return this;
	}

	public FriendlyByteBuf skipBytes(int length) {
		source.skipBytes(length);
		return this;
	}

	public int readableBytes() {
		return source.readableBytes();
	}

	public boolean isReadable() {
		return source.isReadable();
	}

	public boolean release() {
		return source.release();
	}
}
