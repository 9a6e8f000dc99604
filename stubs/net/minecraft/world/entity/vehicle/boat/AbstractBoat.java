// Stand-in for Minecraft's AbstractBoat (the game cannot be had here).
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A boat or raft. */
public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    /** The boat item; a vanilla boat's item has the boat's id. */
    public ItemStack getPickResult() {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(EntityType.getKey(getType())));
    }
}
