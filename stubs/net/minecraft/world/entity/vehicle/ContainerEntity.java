// Stand-in for Minecraft's ContainerEntity (the game cannot be had here).
package net.minecraft.world.entity.vehicle;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

/** An entity that carries items, such as a chest minecart. */
public interface ContainerEntity {
    /** Sets the loot table that fills it when first opened; null for none. */
    void setContainerLootTable(ResourceKey<?> lootTable);

    /** Its slots; clearing empties every slot. */
    List<ItemStack> getItemStacks();
}
