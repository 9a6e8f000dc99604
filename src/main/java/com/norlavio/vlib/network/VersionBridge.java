/*
 * Holds the targeted Minecraft version string and reads a server player's name from their game
 * profile.
 */
package com.norlavio.vlib.network;

import net.minecraft.server.level.ServerPlayer;

final class VersionBridge {
	static final String MINECRAFT_LINE = "1.21.10";

	private VersionBridge() {
	}

	static String playerName(ServerPlayer player) {
		return player.getGameProfile().name();
	}
}
