package com.norlavio.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/** Reads the extra data this mod attaches to {@link Entity} through its {@link Access} interface. */
public final class EntityMetadata {

    public static final String KEY = "norlavio:entity_data";

    private EntityMetadata() {}

    /** Implemented on {@link Entity} via a mixin. */
    public interface Access {
        CompoundTag norlavio$data();
        boolean norlavio$added();
    }

    /** @return the data tag attached to the entity. */
    public static CompoundTag data(Entity entity) {
        // Throws ClassCastException if the mixin is not applied to this entity's class.
        return ((Access)entity).norlavio$data();
    }

    /** @return the entity's added flag. */
    public static boolean added(Entity entity) {
        // Throws ClassCastException, like data, when the entity lacks the mixin.
        return ((Access)entity).norlavio$added();
    }
}
