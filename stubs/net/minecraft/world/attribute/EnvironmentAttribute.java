// Stand-in for Minecraft's EnvironmentAttribute (the game cannot be had here).
package net.minecraft.world.attribute;

/** A property of a dimension's environment, with the value it has where nothing sets it. */
public record EnvironmentAttribute<T>(String name, T defaultValue) {
}
