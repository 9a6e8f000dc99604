/*
 * Reads and writes compound NBT documents over paths and streams, either GZip compressed or raw,
 * and passes every read through a caller-supplied byte budget. The path overloads open the file
 * themselves and hand the stream to the stream overload or to NbtIo, closing only what they
 * opened.
 */
package com.norlavio.platform;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Reads and writes NBT documents, either GZip compressed or raw. */
public final class NbtFiles {
	private NbtFiles() {
	}

	public static CompoundTag readCompressed(Path path, NbtAccounter budget) throws IOException {
		try (InputStream input = Files.newInputStream(path)) {
			return readCompressed(input, budget);
		}
	}

	/**
	 * Closing the DataInputStream also closes every stream it wraps, so the caller's stream is
	 * closed when this returns or throws.
	 */
	public static CompoundTag readCompressed(InputStream stream, NbtAccounter budget) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			return NbtIo.read(input, budget);
		}
	}

	/**
	 * With no open options, Files.newOutputStream creates the file or truncates an existing one.
	 */
	public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
		try (OutputStream output = Files.newOutputStream(path)) {
			NbtIo.writeCompressed(tag, output);
		}
	}

	public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
		NbtIo.writeCompressed(tag, stream);
	}

	public static CompoundTag read(DataInput input, NbtAccounter budget) throws IOException {
		return NbtIo.read(input, budget);
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException {
		NbtIo.write(tag, output);
	}
}
