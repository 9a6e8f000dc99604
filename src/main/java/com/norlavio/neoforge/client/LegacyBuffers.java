package com.norlavio.neoforge.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.norlavio.neoforge.mixin.client.LegacyBufferAccess;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Grows a legacy buffer builder through its own capacity method and releases its off-heap memory.
 */
final class LegacyBuffers {
	private LegacyBuffers() {
	}

	static void ensure(BufferBuilder builder, int bytes) {
		((LegacyBufferAccess) builder).norlavio$capacity(bytes);
	}

	static void close(BufferBuilder builder) {
		LegacyBufferAccess access = (LegacyBufferAccess) builder;
		ByteBuffer memory = access.norlavio$memory();
		// Null memory means the buffer is already released, so closing again does nothing.
		if (memory == null) {
			return;
		}

		// Discard and detach first so the builder never touches the freed memory.
		builder.discard();
		access.norlavio$memory(null);
		MemoryUtil.getAllocator(false).free(MemoryUtil.memAddress0(memory));
	}
}
