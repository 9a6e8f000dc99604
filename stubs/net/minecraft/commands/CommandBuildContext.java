// Stand-in for Minecraft's CommandBuildContext (the game cannot be had here).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries command arguments may look things up in while the command tree is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
