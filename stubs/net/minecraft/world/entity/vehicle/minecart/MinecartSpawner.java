// Stand-in for Minecraft's MinecartSpawner (the game cannot be had here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A minecart carrying a mob spawner; it breaks into a plain minecart. */
public class MinecartSpawner extends AbstractMinecart {
    public MinecartSpawner(EntityType<? extends MinecartSpawner> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDropItem() {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("minecart"));
    }
}
