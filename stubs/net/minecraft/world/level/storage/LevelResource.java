// Stand-in for Minecraft's LevelResource, a named place inside the world folder (the game cannot be had here).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
	public static final LevelResource ROOT = new LevelResource(".");
	public static final LevelResource DATA = new LevelResource("data");
}
