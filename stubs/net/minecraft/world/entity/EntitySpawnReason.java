// Stand-in for Minecraft's EntitySpawnReason (the game cannot be had here).
package net.minecraft.world.entity;

/** Why an entity is being created. */
public enum EntitySpawnReason {
    /** Read back from saved data. */
    LOAD
}
