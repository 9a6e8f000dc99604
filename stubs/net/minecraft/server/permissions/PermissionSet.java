// Stand-in for Minecraft's PermissionSet (the game cannot be had here).
package net.minecraft.server.permissions;

/** What a player or command source may do, by operator level: 0 none, 2 game masters, 4 owners. */
public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
