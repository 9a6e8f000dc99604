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

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

/** Reads and writes NBT documents, either GZip compressed or raw. */
public final class NbtFiles {
	private NbtFiles() {
	}

	public static class_2487 readCompressed(Path path, class_2505 budget) throws IOException {
		try (InputStream input = Files.newInputStream(path)) {
			return readCompressed(input, budget);
		}
	}

	public static class_2487 readCompressed(InputStream stream, class_2505 budget) throws IOException {
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
			return class_2507.method_10625(input, budget);
		}
	}

	public static void writeCompressed(class_2487 tag, Path path) throws IOException {
		try (OutputStream output = Files.newOutputStream(path)) {
			class_2507.method_10634(tag, output);
		}
	}

	public static void writeCompressed(class_2487 tag, OutputStream stream) throws IOException {
		class_2507.method_10634(tag, stream);
	}

	public static class_2487 read(DataInput input, class_2505 budget) throws IOException {
		return class_2507.method_10625(input, budget);
	}

	public static void write(class_2487 tag, DataOutput output) throws IOException {
		class_2507.method_10628(tag, output);
	}
}
