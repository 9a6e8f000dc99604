// Stand-in for Minecraft's CreativeModeTab (the game cannot be had here).
package net.minecraft.world.item;

/** A tab of the creative inventory; here only its key is used. */
public final class CreativeModeTab {
	private CreativeModeTab() {
	}
}
