// Stand-in for Minecraft's LivingEntity (the game cannot be had here).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity with health and equipment. Attributes are kept as they were read, and written back. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ListTag attributes = new ListTag();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty()) equipment.remove(slot);
        else equipment.put(slot, stack);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        putTag(output, "Health", FloatTag.valueOf(health));
        // HurtTime, HurtByTimestamp, DeathTime, AbsorptionAmount and FallFlying are fixed values
        // in this stub, which keeps no such state; Minecraft saves their current values.
        putTag(output, "HurtTime", ShortTag.valueOf((short) 0));
        output.putInt("HurtByTimestamp", 0);
        putTag(output, "DeathTime", ShortTag.valueOf((short) 0));
        putTag(output, "AbsorptionAmount", FloatTag.valueOf(0.0F));
        putTag(output, "attributes", attributes.copy());
        output.putBoolean("FallFlying", false);
        if (!equipment.isEmpty()) {
            ValueOutput worn = output.child("equipment");
            for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
                worn.store(entry.getKey().getSerializedName(), ItemStack.CODEC, entry.getValue());
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = readFloat(input, "Health", 20.0F);
        attributes = readTag(input, "attributes").map(tag -> tag instanceof ListTag list ? list.copy() : new ListTag())
                .orElseGet(ListTag::new);
        equipment.clear();
        ValueInput worn = input.childOrEmpty("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            worn.read(slot.getSerializedName(), ItemStack.CODEC).ifPresent(stack -> setItemSlot(slot, stack));
        }
    }
}
