// Stand-in for Minecraft's DataComponentType, the key of one kind of item data (the game cannot be had here).
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
