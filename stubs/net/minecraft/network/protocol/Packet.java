// Stand-in for Minecraft's Packet, a message between client and server (the game cannot be had here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
