// Stand-in for Minecraft's MinecartChest (the game cannot be had here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart with a chest of 27 slots. */
public class MinecartChest extends AbstractMinecartContainer {
    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) {
        super(type, level, 27);
    }
}
