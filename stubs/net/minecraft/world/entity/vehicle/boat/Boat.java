// Stand-in for Minecraft's Boat (the game cannot be had here).
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A boat of one kind of wood. */
public class Boat extends AbstractBoat {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }
}
