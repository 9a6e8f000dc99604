package com.norlavio.neoforge.mixin.client;

import java.nio.ByteBuffer;

import net.minecraft.class_287;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to a buffer builder's off-heap memory and its capacity growth method. */
@Mixin(class_287.class)
public interface LegacyBufferAccess {
	@Accessor("field_1555")
	ByteBuffer norlavio$memory();

	@Accessor("field_1555")
	void norlavio$memory(ByteBuffer memory);

	@Invoker("method_1335")
	void norlavio$capacity(int bytes);
}
