// Stand-in for Minecraft's DataVersion, the number saved data carries for the game version that wrote it (the game cannot be had here).
package net.minecraft.world.level.storage;

public record DataVersion(int version, String series) {
}
