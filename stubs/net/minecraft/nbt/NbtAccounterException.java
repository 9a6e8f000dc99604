// Stand-in for Minecraft's NbtAccounterException, thrown when NBT being read passes its limit (the game cannot be had here).
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
	public NbtAccounterException(String message) {
		super(message);
	}
}
