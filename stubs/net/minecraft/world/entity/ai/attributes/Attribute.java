// Stand-in for Minecraft's Attribute (the game cannot be had here).
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of living entities, such as maximum health. None are registered here. */
public record Attribute(String descriptionId, double defaultValue) {
}
