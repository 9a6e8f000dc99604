// Stand-in for Minecraft's EquipmentSlot (the game cannot be had here).
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ExtraCodecs;

/** Where a living entity wears or holds an item, by its saved name. */
public enum EquipmentSlot {
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head"),
    BODY("body"),
    SADDLE("saddle");

    /** Reads and writes a slot as its name. */
    public static final Codec<EquipmentSlot> CODEC = ExtraCodecs.NBT.comapFlatMap(
            tag -> tag instanceof StringTag name && byName(name.value()) != null
                    ? DataResult.success(byName(name.value()))
                    : DataResult.error(() -> "Unknown equipment slot " + tag),
            slot -> (Tag) StringTag.valueOf(slot.name));

    private final String name;

    EquipmentSlot(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    /**
     * An unknown name gives null here, unlike the game, which throws.
     */
    public static EquipmentSlot byName(String name) {
        for (EquipmentSlot slot : values()) {
            if (slot.name.equals(name)) return slot;
        }
        return null;
    }
}
