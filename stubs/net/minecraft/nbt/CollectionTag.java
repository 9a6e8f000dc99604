// Stand-in for Minecraft's CollectionTag, the NBT list and array types (the game cannot be had here).
package net.minecraft.nbt;

public interface CollectionTag extends Tag {
	int size();

	boolean isEmpty();
}
