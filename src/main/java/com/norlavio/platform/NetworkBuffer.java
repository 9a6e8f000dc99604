/*
 * Wraps a Netty buffer in the game's packet buffer type and adds no behavior of its own.
 */
package com.norlavio.platform;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

/** Loader-neutral packet buffer. */
public final class NetworkBuffer extends FriendlyByteBuf {
	public NetworkBuffer(ByteBuf buffer) {
		super(buffer);
	}
}
