// Stand-in for Minecraft's DefaultAttributes (the game cannot be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The default attributes of each living entity type. No attribute is registered here (the
 * attribute registry is empty), so every type's defaults are empty.
 */
public final class DefaultAttributes {
    private static final AttributeSupplier NONE = new AttributeSupplier(Map.of());

    private DefaultAttributes() {
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        // Type is ignored, unlike the game.
        return NONE;
    }
}
