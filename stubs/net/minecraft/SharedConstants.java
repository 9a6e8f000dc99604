// Stand-in for Minecraft's SharedConstants: the game version this stand-in plays, with its data version (the game cannot be had here).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
	private static final WorldVersion CURRENT = new WorldVersion("1.21.10", new DataVersion(4556, "main"));

	private SharedConstants() {
	}

	public static WorldVersion getCurrentVersion() {
		return CURRENT;
	}
}
