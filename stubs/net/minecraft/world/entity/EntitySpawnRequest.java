// Stand-in for Minecraft's EntitySpawnRequest (the game cannot be had here).
package net.minecraft.world.entity;

/** How an entity is asked for: the reason, and whether it is created without spawn setup (as when loading). */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean skipSetup) {
}
