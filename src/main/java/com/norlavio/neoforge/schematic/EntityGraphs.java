/*
 * Turns saved entity trees (a root tag whose "Passengers" list nests further entity tags) into
 * live, mounted entity stacks, and turns them back. `prepare` upgrades the data and checks its
 * size. It then indexes every saved UUID to a new UUID derived from the root identity and the
 * passenger path. Next it builds each node, rewrites its link fields through that index and mounts
 * each child on its parent. `restore` first checks that every node has a distinct UUID and that
 * all nodes share one receipt, then recreates and mounts them. `identify` stamps a template with
 * the same path-derived UUIDs.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.VersionBridge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;

/** Owns entity membership, identity transactions and deterministic attachment order. */
public final class EntityGraphs {
    /**
     * Cap on the nodes `walk` accepts, root included: it throws before adding once 256 are
     * collected.
     */
    public static final int MAX_MEMBERS = 256;
    /**
     * The root is depth 0 and `walk` throws only when depth exceeds 16, so passengers may nest 16
     * levels below the root.
     */
    public static final int MAX_DEPTH = 16;
    /**
     * True on a thread only while `mount` runs; `mount` restores the previous value, so a nested
     * mount leaves an outer true in place.
     */
    private static final ThreadLocal<Boolean> ASSEMBLING = ThreadLocal.withInitial(() -> false);
    /**
     * Top-level keys holding a single UUID that `prepareNode` maps to the new identities and moves
     * into the links tag.
     */
    private static final List<String> UUID_LINKS = List.of("Owner", "OwnerUUID", "AngryAt", "LoveCause");

    private EntityGraphs() {}

    public static boolean assembling() {
        return ASSEMBLING.get();
    }

    /**
     * A missing "Passengers" key gives an empty list. A non-list value, or a non-empty list of
     * non-compound elements, throws entity_data. An empty list passes whatever its element type.
     */
    public static List<CompoundTag> children(CompoundTag node) {
        if (!node.contains("Passengers")) {
            return List.of();
        }
        if (!(node.get("Passengers") instanceof ListTag children)
                || (!children.isEmpty() && Nbt.elementType(children) != Tag.TAG_COMPOUND)) {
            throw invalid("entity_data");
        }
        return children.stream().map(CompoundTag.class::cast).toList();
    }

    /**
     * Flattens the tree in pre-order. `prepare` and `restore` call it so the size and depth limits
     * throw before any entity is built.
     */
    public static List<CompoundTag> nodes(CompoundTag node) {
        ArrayList<CompoundTag> out = new ArrayList<>();
        walk(node, out, 0);
        return out;
    }

    private static void walk(CompoundTag node, List<CompoundTag> out, int depth) {
        if (depth > MAX_DEPTH || out.size() >= MAX_MEMBERS) throw invalid("entity_memory");
        out.add(node);
        for (CompoundTag child : children(node)) walk(child, out, depth + 1);
    }

    /** Returns the reachable live graph in deterministic parent-before-child order. */
    public static List<Entity> members(Entity root) {
        return root.getSelfAndPassengers().toList();
    }

    /**
     * Name-based UUID of root, ":passenger:" and the path. For example, path "/0/1" is the second
     * passenger of the first passenger. The same root and path always give the same UUID, which
     * keeps `index`, `prepareNode` and `identifyNode` in agreement.
     */
    private static UUID childId(UUID root, String path) {
        return UUID.nameUUIDFromBytes((root + ":passenger:" + path).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Returns null when mobs is false and the root entity is living, since then `prepareNode`
     * drops the whole tree.
     */
    public static Entity prepare(
            Level level,
            CompoundTag wrapper,
            int version,
            PlacementTransform transform,
            UUID identity,
            UUID receipt,
            boolean contents,
            boolean mobs,
            boolean paid) {
        if (!Nbt.has(wrapper, "nbt", Tag.TAG_COMPOUND)) {
            throw invalid("entity_data");
        }
        CompoundTag data = SavedEntityData.upgrade(wrapper.getCompoundOrEmpty("nbt"), version);
        nodes(data);
        HashMap<UUID, UUID> identities = new HashMap<>();
        HashSet<UUID> seen = new HashSet<>();
        // Every UUID in the tree must be mapped before any node is built, because a link may point
        // at a later sibling or a deeper passenger.
        index(level, data, identity, "", mobs, identities, seen);
        Entity root = prepareNode(level, wrapper, data, transform, identity, "", receipt, contents, mobs, paid, identities, false);
        if (root != null) positionMembers(root);
        return root;
    }

    /**
     * Classifies a node by creating a throwaway entity of its type. It throws entity_type for an
     * unknown type, for a player, or when creation fails.
     */
    private static boolean living(Level level, CompoundTag data) {
        EntityType<?> type = Port26.entityType(data).orElseThrow(() -> invalid("entity_type"));
        if (type == VersionBridge.PLAYER) {
            throw invalid("entity_type");
        }
        Entity entity = Port26.create(type, level);
        if (entity == null) {
            throw invalid("entity_type");
        }
        return SavedEntityData.living(entity);
    }


    private static void index(Level level, CompoundTag node, UUID root, String path, boolean mobs,
            Map<UUID, UUID> ids, Set<UUID> seen) {
        // Duplicates are checked on every node, even on living nodes that are then left out of the
        // map.
        if (node.contains("UUID") && (!Nbt.hasUuid(node, "UUID") || !seen.add(Nbt.uuid(node, "UUID")))) {
            throw invalid("entity_links");
        }
        // When mobs is false, living nodes get no mapping, so any link pointing at them fails
        // later in `mapped`.
        if (node.contains("UUID") && (mobs || !living(level, node))) {
            ids.put(Nbt.uuid(node, "UUID"), path.isEmpty() ? root : childId(root, path));
        }
        int i = 0;
        // Child paths are "/" plus the index in Passengers order, the same scheme `prepareNode`
        // and `identifyNode` use.
        for (CompoundTag child : children(node)) index(level, child, root, path + "/" + i++, mobs, ids, seen);
    }

    private static Entity prepareNode(
            Level level,
            CompoundTag wrapper,
            CompoundTag node,
            PlacementTransform transform,
            UUID root,
            String path,
            UUID receipt,
            boolean contents,
            boolean mobs,
            boolean paid,
            Map<UUID, UUID> ids,
            boolean rider) {
        // A skipped living node drops its whole subtree. This throws if any child or deeper
        // descendant is non-living, because it would otherwise be lost silently.
        if (!mobs && living(level, node)) {
            for (CompoundTag child : children(node)) {
                if (hasDecoration(level, child)) {
                    throw invalid("entity_links");
                }
            }
            return null;
        }
        // Passengers are stripped so the entity is loaded without its children; each child is
        // built and mounted separately below.
        CompoundTag data = single(node);
        CompoundTag links = new CompoundTag();
        EntityType<?> type = Port26.entityType(node).orElse(null);
        if (type != null) for (Map.Entry<String, SchematicRules.Link> rule : SchematicRules.links(type).entrySet()) {
            String key = rule.getKey();
            if (!data.contains(key)) continue;
            switch (rule.getValue()) {
                case CLEAR -> clear(data, key);
                case REMAP -> remap(data, key, links, ids, rider);
                // Any IllegalArgumentException from `remap`, including an unmapped target, turns
                // this key into a clear instead of a failure.
                case REMAP_OR_CLEAR -> {
                    try {
                        remap(data, key, links, ids, rider);
                    } catch (IllegalArgumentException ignored) {
                        clear(data, key);
                    }
                }
            }
        }
        // A key that a type rule already handled was removed there, so this loop skips it.
        for (String key : UUID_LINKS) if (data.contains(key)) { Nbt.putUuid(links, key, mapped(data.get(key), ids)); data.remove(key); }
        if (data.contains("Trusted")) {
            if (!(data.get("Trusted") instanceof ListTag list)) throw invalid("entity_links");
            ListTag mapped = new ListTag();
            for (Tag value : list) mapped.add(Nbt.createUuid(mapped(value, ids)));
            links.put("Trusted", mapped); data.remove("Trusted");
        }
        // Riders may not be leashed, and both spellings present together throw. The leash tag must
        // hold only a UUID, and it is always written back under "leash".
        if (data.contains("Leash") || data.contains("leash")) {
            if (rider || (data.contains("Leash") && data.contains("leash"))) throw invalid("entity_links");
            String key = data.contains("leash") ? "leash" : "Leash";
            CompoundTag leash = data.getCompoundOrEmpty(key);
            if (!leash.keySet().equals(Set.of("UUID"))) throw invalid("entity_links");
            CompoundTag mapped = new CompoundTag(); Nbt.putUuid(mapped, "UUID", mapped(leash.get("UUID"), ids));
            links.put("leash", mapped); data.remove(key);
        }
        // Copying keeps the caller's wrapper unchanged; only the stripped, remapped data replaces
        // "nbt".
        CompoundTag normalized = wrapper.copy();
        normalized.put("nbt", data);
        UUID id = path.isEmpty() ? root : childId(root, path);
        // A null entity drops this node and all its passengers without error.
        Entity entity = SavedEntityData.prepareSingle(level, normalized, transform, id, receipt, contents, mobs, paid);
        if (entity == null) return null;
        if (rider && entity instanceof HangingEntity) throw invalid("entity_links");
        // Mapped links are applied after creation: the entity is saved to a tag, the link keys are
        // overlaid on it, and the tag is loaded back.
        if (!links.isEmpty()) {
            CompoundTag saved = SavedEntityData.snapshot(entity);
            for (String key : links.keySet()) saved.put(key, links.get(key).copy());
            Port26.load(entity, saved);
        }
        int i = 0;
        for (CompoundTag child : children(node)) {
            // Each passenger's wrapper carries only a copy of its parent's "pos", and the
            // passenger is built with rider set to true.
            CompoundTag childWrapper = new CompoundTag();
            childWrapper.put("pos", wrapper.get("pos").copy());
            Entity passenger = prepareNode(level, childWrapper, child, transform, root, path + "/" + i++, receipt, contents, mobs, paid, ids, true);
            if (passenger != null) mount(passenger, entity);
        }
        // The assembled graph must stay within the saved-data bounds.
        SavedEntityData.bounded(SavedEntityData.snapshot(entity));
        return entity;
    }

    /**
     * "Brain" is kept but its memories are emptied; every other key is removed outright.
     */
    private static void clear(CompoundTag data, String key) {
        if (key.equals("Brain")) {
            CompoundTag brain = data.getCompoundOrEmpty("Brain").copy();
            brain.put("memories", new CompoundTag()); data.put("Brain", brain);
        } else data.remove(key);
    }

    /**
     * Accepts an int array (one UUID), a list of UUIDs, or a compound holding only "UUID". Any
     * other shape throws entity_links, and a leash on a rider also throws.
     */
    private static void remap(CompoundTag data, String key, CompoundTag links, Map<UUID, UUID> ids, boolean rider) {
        Tag value = data.get(key);
        if (key.equalsIgnoreCase("leash") && rider) throw invalid("entity_links");
        if (value instanceof IntArrayTag) Nbt.putUuid(links, key, mapped(value, ids));
        else if (value instanceof ListTag list) {
            ListTag out = new ListTag();
            for (Tag entry : list) out.add(Nbt.createUuid(mapped(entry, ids)));
            links.put(key, out);
        } else if (value instanceof CompoundTag compound && compound.keySet().equals(Set.of("UUID"))) {
            CompoundTag out = new CompoundTag(); Nbt.putUuid(out, "UUID", mapped(compound.get("UUID"), ids));
            links.put(key.equals("Leash") ? "leash" : key, out);
        } else throw invalid("entity_links");
        data.remove(key);
    }

    /**
     * True when this node or any descendant is non-living.
     */
    private static boolean hasDecoration(Level level, CompoundTag node) {
        if (!living(level, node)) return true;
        for (CompoundTag child : children(node)) if (hasDecoration(level, child)) return true;
        return false;
    }

    /**
     * Any failure, whether an unreadable UUID or a UUID missing from the map, comes out as
     * entity_links.
     */
    private static UUID mapped(Tag value, Map<UUID, UUID> ids) {
        try {
            UUID id = ids.get(Nbt.loadUuid(value));
            if (id == null) {
                throw invalid("entity_links");
            }
            return id;
        } catch (RuntimeException exception) {
            throw invalid("entity_links");
        }
    }

    public static CompoundTag single(CompoundTag node) {
        CompoundTag copy = node.copy();
        copy.remove("Passengers");
        return copy;
    }

    /**
     * Both the boolean result and the actual vehicle are checked before the rider is snapped to
     * its seat. The flag is set only for the duration of this call.
     */
    public static void mount(Entity rider, Entity vehicle) {
        boolean previous = ASSEMBLING.get();
        ASSEMBLING.set(true);
        try {
            if (!rider.startRiding(vehicle, true, true) || rider.getVehicle() != vehicle) {
                throw invalid("entity_mount");
            }
            vehicle.positionRider(rider);
        } finally {
            ASSEMBLING.set(previous);
        }
    }

    /**
     * Top-down recursion: each rider is positioned after its own vehicle has moved.
     */
    private static void positionMembers(Entity root) {
        for (Entity child : root.getPassengers()) { root.positionRider(child); positionMembers(child); }
    }

    /**
     * Everything is validated before any entity is created, so a bad node leaves nothing
     * half-built.
     */
    public static Entity restore(Level level, CompoundTag data) {
        SavedEntityData.bounded(data);
        HashSet<UUID> ids = new HashSet<>();
        UUID receipt = null;
        for (CompoundTag node : nodes(data)) {
            CompoundTag local = node.getCompoundOrEmpty("norlavio:entity_data");
            if (!Nbt.hasUuid(node, "UUID")
                    || !ids.add(Nbt.uuid(node, "UUID"))
                    || !Nbt.hasUuid(local, "norlavio:entity_receipt")) {
                throw invalid("entity_data");
            }
            if (receipt == null) receipt = Nbt.uuid(local, "norlavio:entity_receipt");
            else if (!receipt.equals(Nbt.uuid(local, "norlavio:entity_receipt"))) throw invalid("entity_data");
        }
        // Built depth-first; each child is mounted on its parent right after the child's subtree
        // is complete.
        Entity root = restoreNode(level, data);
        positionMembers(root);
        return root;
    }

    private static Entity restoreNode(Level level, CompoundTag node) {
        Entity entity = Port26.create(single(node), level).orElseThrow(() -> invalid("entity_type"));
        for (CompoundTag child : children(node)) mount(restoreNode(level, child), entity);
        return entity;
    }

    /**
     * With identity X, the root gets X and its first passenger gets childId(X, "/0"); every node
     * also gets the receipt and operation.
     */
    public static CompoundTag identify(CompoundTag template, UUID identity, UUID receipt, int operation) {
        CompoundTag node = template.copy();
        identifyNode(node, identity, "", receipt, operation);
        return node;
    }

    private static void identifyNode(CompoundTag node, UUID identity, String path, UUID receipt, int operation) {
        Nbt.putUuid(node, "UUID", path.isEmpty() ? identity : childId(identity, path));
        // Works on a copy of the existing entity_data, so its other keys survive.
        CompoundTag local = node.getCompoundOrEmpty("norlavio:entity_data").copy();
        Nbt.putUuid(local, "norlavio:entity_receipt", receipt);
        local.putInt("norlavio:paid_operation", operation);
        node.put("norlavio:entity_data", local);
        int i = 0;
        for (CompoundTag child : children(node)) identifyNode(child, identity, path + "/" + i++, receipt, operation);
    }

    /**
     * Returned rather than thrown, so callers can write `throw invalid(...)` and pass it to
     * `orElseThrow`; the message is a reason key.
     */
    private static IllegalArgumentException invalid(String key) {
        return new IllegalArgumentException(key);
    }
}
