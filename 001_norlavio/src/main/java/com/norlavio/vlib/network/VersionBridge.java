package com.norlavio.vlib.network;

import net.minecraft.class_3222;

/**
 * <pre>
 * The parts of the network code that differ between Minecraft versions.
 * </pre>
 */
final class VersionBridge {
    /** The Minecraft version line the fingerprint binds. */
    static final String MINECRAFT_LINE = "1.21.8";

    /**
     * Holds only static members and is never instantiated.
     */
    private VersionBridge() {
    }

    /** Who a payload came from, in words a log line can use. */
    static String playerName(class_3222 player) {
        // Used only for log lines, such as the one logged before refusing a player.
        return player.method_7334().getName();
    }
}
