// Stand-in for Minecraft's ItemStackTemplate (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.core.Holder;

/** An item and a count that a stack can be made from. */
public record ItemStackTemplate(Holder<Item> item, int count) {
}
