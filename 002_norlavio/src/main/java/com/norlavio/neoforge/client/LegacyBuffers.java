package com.norlavio.neoforge.client;

import com.norlavio.neoforge.mixin.client.LegacyBufferAccess;

import java.nio.ByteBuffer;

import net.minecraft.class_287;

import org.lwjgl.system.MemoryUtil;

/**
 * Grows a legacy buffer builder through its own capacity method and releases its off-heap memory.
 */
final class LegacyBuffers {
	private LegacyBuffers() {
	}

	static void ensure(class_287 builder, int bytes) {
		((LegacyBufferAccess) builder).norlavio$capacity(bytes);
	}

	static void close(class_287 builder) {
		LegacyBufferAccess access = (LegacyBufferAccess) builder;
		ByteBuffer memory = access.norlavio$memory();
		if (memory == null) {
			return;
		}

		builder.method_23477();
		access.norlavio$memory(null);
		MemoryUtil.getAllocator(false).free(MemoryUtil.memAddress0(memory));
	}
}
