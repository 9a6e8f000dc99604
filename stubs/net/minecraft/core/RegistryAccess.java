// Stand-in for Minecraft's RegistryAccess (the game cannot be had here).
package net.minecraft.core;

/** The registries of a world or connection; here they are all the built-in ones, so one access serves all. */
public interface RegistryAccess extends HolderLookup.Provider {
	RegistryAccess EMPTY = new RegistryAccess() {
	};
}
