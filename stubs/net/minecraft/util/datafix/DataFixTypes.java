// Stand-in for Minecraft's DataFixTypes, which name what kind of saved file a data fix applies to; here only
// names, since the data fixer (DataFixers) is a pass-through (the game cannot be had here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
	LEVEL,
	PLAYER,
	CHUNK,
	STRUCTURE,
	SAVED_DATA_COMMAND_STORAGE
}
