// Stand-in for Minecraft's LightLayer (the game cannot be had here).
package net.minecraft.world.level;

/** The two kinds of light: from the sky and from blocks. */
public enum LightLayer {
    SKY,
    BLOCK
}
