// Stand-in for Minecraft's RegistryFriendlyByteBuf, here a plain FriendlyByteBuf (the game cannot be had here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * The registry access is dropped here; Minecraft's class keeps it.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	public RegistryFriendlyByteBuf(ByteBuf source, net.minecraft.core.RegistryAccess registryAccess) {
		super(source);
	}
}
