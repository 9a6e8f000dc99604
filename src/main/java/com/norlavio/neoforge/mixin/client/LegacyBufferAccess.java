package com.norlavio.neoforge.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to a buffer builder's off-heap memory and its capacity growth method. */
@Mixin(BufferBuilder.class)
public interface LegacyBufferAccess {
	/**
	 * Getter and setter share the field. The setter swaps the builder's backing memory.
	 */
	@Accessor("buffer")
	ByteBuffer norlavio$memory();

	@Accessor("buffer")
	void norlavio$memory(ByteBuffer memory);

	/**
	 * Calls the builder's own growth method with the requested byte count.
	 */
	@Invoker("ensureCapacity")
	void norlavio$capacity(int bytes);
}
