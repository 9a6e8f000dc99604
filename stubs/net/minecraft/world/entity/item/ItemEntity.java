// Stand-in for Minecraft's ItemEntity (the game cannot be had here).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A dropped item stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Health is fixed at 5 and never read back; Minecraft saves and restores the real value.
        putTag(output, "Health", ShortTag.valueOf((short) 5));
        putTag(output, "Age", ShortTag.valueOf((short) age));
        putTag(output, "PickupDelay", ShortTag.valueOf((short) pickupDelay));
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = readTag(input, "Age").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        pickupDelay = readTag(input, "PickupDelay").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        // A missing item leaves the entity in place; Minecraft discards the entity instead.
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
