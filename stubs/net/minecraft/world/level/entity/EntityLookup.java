// Stand-in for Minecraft's EntityLookup (the game cannot be had here).
package net.minecraft.world.level.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/** The entities of a level by UUID and by id, in the order they were added. */
public class EntityLookup<T extends Entity> {
    private final Map<UUID, T> byUuid = new LinkedHashMap<>();
    private final Map<Integer, T> byId = new HashMap<>();

    public void add(T entity) {
        // Replaces an entity with the same UUID; Minecraft keeps the first and warns.
        byUuid.put(entity.getUUID(), entity);
        byId.put(entity.getId(), entity);
    }

    public void remove(T entity) {
        byUuid.remove(entity.getUUID(), entity);
        byId.remove(entity.getId(), entity);
    }

    public T get(UUID uuid) {
        return byUuid.get(uuid);
    }

    public T get(int id) {
        return byId.get(id);
    }

    /** A copy, so callers may add and remove while going through it. */
    public Collection<T> getAll() {
        return List.copyOf(byUuid.values());
    }
}
