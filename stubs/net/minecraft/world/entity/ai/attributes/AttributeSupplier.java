// Stand-in for Minecraft's AttributeSupplier (the game cannot be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes an entity type has, with their base values. */
public final class AttributeSupplier {
    private final Map<Attribute, Double> baseValues;

    public AttributeSupplier(Map<Attribute, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return baseValues.containsKey(attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = baseValues.get(attribute.value());
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return value;
    }
}
