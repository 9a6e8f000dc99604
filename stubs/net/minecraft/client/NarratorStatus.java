// Stand-in for Minecraft's NarratorStatus (the game cannot be had here).
package net.minecraft.client;

/**
 * Minecraft also has a CHAT status; this stub does not.
 */
public enum NarratorStatus {
    OFF,
    ALL,
    SYSTEM;

    public boolean shouldNarrateSystem() {
        return this == ALL || this == SYSTEM;
    }
}
