package com.norlavio.vlib.network;

import net.minecraft.class_3222;

final class VersionBridge {
	static final String MINECRAFT_LINE = "1.21.10";

	private VersionBridge() {
	}

	static String playerName(class_3222 player) {
		return player.method_7334().name();
	}
}
