// Stand-in for Minecraft's MinecartHopper (the game cannot be had here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart with a hopper of 5 slots. */
public class MinecartHopper extends AbstractMinecartContainer {
    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level, 5);
    }
}
