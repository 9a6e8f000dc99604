// Stand-in for Minecraft's GameMasterBlock (the game cannot be had here).
package net.minecraft.world.level.block;

/** Blocks that only operators may place or change: command, structure and jigsaw blocks. */
public interface GameMasterBlock {
}
