package com.norlavio.platform;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2540;

/** Loader-neutral packet buffer. */
public final class NetworkBuffer extends class_2540 {
	public NetworkBuffer(ByteBuf buffer) {
		super(buffer);
	}
}
