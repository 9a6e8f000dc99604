// Stand-in for Minecraft's InteractionHand (the game cannot be had here).
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND
}
