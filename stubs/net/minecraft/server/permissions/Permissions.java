// Stand-in for Minecraft's Permissions (the game cannot be had here).
package net.minecraft.server.permissions;

/** The permissions checked here. */
public final class Permissions {
    /** Game master commands, such as changing game modes and blocks: operator level 2. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {
    }
}
