// Stand-in for Minecraft's RegistryFriendlyByteBuf, a FriendlyByteBuf that knows the registries in use (the game cannot be had here).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	private final net.minecraft.core.RegistryAccess registryAccess;

	public RegistryFriendlyByteBuf(ByteBuf source, net.minecraft.core.RegistryAccess registryAccess) {
		super(source);
		this.registryAccess = registryAccess;
	}

	public net.minecraft.core.RegistryAccess registryAccess() {
		return registryAccess;
	}
}
