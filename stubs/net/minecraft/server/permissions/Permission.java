// Stand-in for Minecraft's Permission (the game cannot be had here).
package net.minecraft.server.permissions;

/** Something a command source or player may be allowed to do: here, having at least an operator level. */
public record Permission(int level) {
}
