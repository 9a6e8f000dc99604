// Stand-in for Minecraft's EntityType (the game cannot be had here).
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/** A kind of entity: how to make one, its size, and whether it is saved. The vanilla ones are in EntityTypes. */
public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean canSerialize;
    private final boolean onlyOpCanSetNbt;
    private final FeatureFlagSet requiredFeatures = FeatureFlagSet.of("vanilla");

    EntityType(EntityFactory<T> factory, float width, float height, boolean canSerialize, boolean onlyOpCanSetNbt) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.canSerialize = canSerialize;
        this.onlyOpCanSetNbt = onlyOpCanSetNbt;
    }

    /** The type named by the "id" of saved data. */
    public static Optional<EntityType<?>> by(ValueInput input) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(input.getStringOr("id", "")));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /**
     * The request is ignored and feature flags are not checked here, unlike the game, which gives
     * null for a type that is not enabled.
     */
    public T create(Level level, EntitySpawnRequest request) {
        return factory.create(this, level);
    }

    public boolean isEnabled(FeatureFlagSet enabled) {
        return requiredFeatures.isSubsetOf(enabled);
    }

    /** Whether only operators may place this entity with custom data (such as a spawner minecart). */
    public boolean onlyOpCanSetNbt() {
        return onlyOpCanSetNbt;
    }

    public boolean canSerialize() {
        return canSerialize;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        Identifier key = getKey(this);
        return "entity." + key.getNamespace() + "." + key.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
