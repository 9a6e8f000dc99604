// Stand-in for Minecraft's InteractionResult (the game cannot be had here).
package net.minecraft.world;

/** What came of using an item or a block. */
public enum InteractionResult {
	SUCCESS,
	SUCCESS_SERVER,
	PASS
}
