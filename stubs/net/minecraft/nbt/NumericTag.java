// Stand-in for Minecraft's NumericTag, the NBT number types (the game cannot be had here).
package net.minecraft.nbt;

public interface NumericTag extends Tag {
	byte byteValue();

	short shortValue();

	int intValue();

	long longValue();

	float floatValue();

	double doubleValue();

	Number box();
}
