// Stand-in for Minecraft's EntityInLevelCallback (the game cannot be had here).
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** How an entity tells the level holding it that it left. NULL while it is in no level. */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = reason -> {
    };

    void onRemove(Entity.RemovalReason reason);
}
