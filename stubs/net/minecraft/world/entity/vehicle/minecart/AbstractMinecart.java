// Stand-in for Minecraft's AbstractMinecart (the game cannot be had here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A minecart. */
public abstract class AbstractMinecart extends Entity {
    private boolean flipped;
    private boolean hasTicked;

    protected AbstractMinecart(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The item it drops and is picked as; a vanilla cart's item has the cart's id. */
    protected Item getDropItem() {
        return BuiltInRegistries.ITEM.getValue(EntityType.getKey(getType()));
    }

    public ItemStack getPickResult() {
        return new ItemStack(getDropItem());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putBoolean("FlippedRotation", flipped);
        output.putBoolean("HasTicked", hasTicked);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        flipped = input.getBooleanOr("FlippedRotation", false);
        hasTicked = input.getBooleanOr("HasTicked", false);
    }
}
