// Stand-in for Minecraft's DeltaTracker (the game cannot be had here).
package net.minecraft.client;

/** How far the frame being drawn is between two game ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
