// Stand-in for Minecraft's EnvironmentAttributeSystem (the game cannot be had here).
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The environment attribute values of one level, set by its dimension (the same at every position). */
public final class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public EnvironmentAttributeSystem(ResourceKey<Level> dimension) {
        if (dimension.equals(Level.NETHER)) values.put(EnvironmentAttributes.WATER_EVAPORATES, true);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }
}
