// Stand-in for Minecraft's SoundSource (the game cannot be had here).
package net.minecraft.sounds;

public enum SoundSource {
	BLOCKS
}
