/*
 * Turns a saved entity and its nested "Passengers" lists into a tree of live entities, and back.
 * prepare upgrades the stored "nbt" data and checks the tree's size and depth with nodes. index
 * then maps every stored UUID to a new id built from the placement identity and the node's path,
 * and prepareNode rebuilds each node with its link fields rewritten through that map before
 * mounting each passenger on its vehicle. restore rebuilds a tree that already carries ids and one
 * shared receipt, identify stamps such ids onto a template copy, and mount raises a per-thread
 * flag, read through assembling(), while it runs.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1530;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;

public final class EntityGraphs {
    /**
     * Cap on nodes in one tree: walk checks the count before adding, so the 256th node is accepted
     * and a 257th throws "entity_memory".
     */
    public static final int MAX_MEMBERS = 256;
    /**
     * The root is depth 0, so passenger chains of up to 17 levels (depths 0 to 16) pass and an
     * 18th level throws.
     */
    public static final int MAX_DEPTH = 16;
    /**
     * True on a thread only while mount is running; mount saves and restores the earlier value, so
     * nested calls leave it as they found it.
     */
    private static final ThreadLocal<Boolean> ASSEMBLING = ThreadLocal.withInitial(() -> false);
    /**
     * Fields that hold a single UUID or UUID-shaped value; any still present after the per-type
     * rules are always rewritten through the identity map.
     */
    private static final List<String> UUID_LINKS = List.of("Owner", "OwnerUUID", "AngryAt", "LoveCause");

    private EntityGraphs() {}

    public static boolean assembling() { return ASSEMBLING.get(); }


    /**
     * A missing "Passengers" key gives an empty list; a present key must hold a list that is empty
     * or has element type 10, otherwise "entity_data" is thrown, and the cast below relies on that
     * check.
     */
    public static List<class_2487> children(class_2487 n) {
        if (!n.method_10545("Passengers")) return List.of();
        if (!(n.method_10580("Passengers") instanceof class_2499 list)
                || !list.isEmpty() && list.method_10601() != 10) throw invalid("entity_data");
        return list.stream().map(class_2487.class::cast).toList();
    }

    /**
     * Pre-order list of the root and all its passengers, root first; prepare and restore also call
     * it for its size and depth checks.
     */
    public static List<class_2487> nodes(class_2487 n) {
        ArrayList<class_2487> out = new ArrayList<>();
        walk(n, out, 0);
        return out;
    }

    private static void walk(class_2487 n, List<class_2487> out, int depth) {
        if (depth > MAX_DEPTH || out.size() >= MAX_MEMBERS) throw invalid("entity_memory");
        out.add(n);
        for (class_2487 child : children(n)) walk(child, out, depth + 1);
    }

    public static List<class_1297> members(class_1297 root) { return root.method_24204().toList(); }

    /**
     * Name-based UUID from the root id and path, so the same root and path always give the same
     * id; the second passenger of the root's first passenger uses path "/0/1".
     */
    private static UUID childId(UUID root, String path) {
        return UUID.nameUUIDFromBytes((root + ":passenger:" + path).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the root is left out, either because it is living and mobs is false or
     * because SavedEntityData.prepareSingle returns null for it.
     */
    public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform,
            UUID identity, UUID receipt, boolean contents, boolean mobs, boolean paid) {
        if (!wrapper.method_10573("nbt", 10)) throw invalid("entity_data");
        class_2487 data = SavedEntityData.upgrade(wrapper.method_10562("nbt"), version);
        // Called for its checks alone, so an oversized or overdeep tree fails before any entity is
        // created.
        nodes(data);
        HashMap<UUID, UUID> identities = new HashMap<>();
        HashSet<UUID> seen = new HashSet<>();
        // Every id is mapped before any node is prepared, because a link can point at a later
        // sibling or a descendant and mapped throws on an unknown id.
        index(level, data, identity, "", mobs, identities, seen);
        class_1297 root = prepareNode(level, wrapper, data, transform, identity, "", receipt, contents, mobs, paid, identities, false);
        if (root != null) positionMembers(root);
        return root;
    }

    /**
     * Creates a throwaway entity only to classify the node; an unknown type, type field_6097, or a
     * failed creation all throw "entity_type".
     */
    private static boolean living(class_1937 level, class_2487 data) {
        class_1299<?> type = class_1299.method_17684(data).orElseThrow(() -> invalid("entity_type"));
        if (type == class_1299.field_6097) throw invalid("entity_type");
        class_1297 entity = type.method_5883(level);
        if (entity == null) throw invalid("entity_type");
        return SavedEntityData.living(entity);
    }

    /**
     * Each "UUID" must be a UUID value not seen earlier in the tree. Living nodes are left out of
     * the map when mobs is false, so links to them later fail in mapped. Ids follow the same path
     * rule as prepareNode and identifyNode: the root gets root, child i under path p gets
     * childId(root, p + "/" + i).
     */
    private static void index(class_1937 level, class_2487 n, UUID root, String path, boolean mobs,
                              Map<UUID, UUID> ids, Set<UUID> seen) {
        if (n.method_10545("UUID")) {
            if (!n.method_25928("UUID") || !seen.add(n.method_25926("UUID"))) throw invalid("entity_links");
            if (mobs || !living(level, n)) ids.put(n.method_25926("UUID"), path.isEmpty() ? root : childId(root, path));
        }
        int i = 0;
        for (class_2487 child : children(n)) index(level, child, root, path + "/" + i++, mobs, ids, seen);
    }

    private static class_1297 prepareNode(class_1937 level, class_2487 wrapper, class_2487 n, PlacementTransform t,
            UUID root, String path, UUID receipt, boolean contents, boolean mobs,
            boolean paid, Map<UUID, UUID> ids, boolean rider) {
        // A living node can be dropped only if nothing below it is non-living; a non-living
        // descendant throws instead of being dropped with it.
        if (!mobs && living(level, n)) {
            for (class_2487 child : children(n)) if (hasDecoration(level, child)) throw invalid("entity_links");
            return null;
        }
        // Works on a copy without "Passengers", so n stays intact for the children loop and each
        // passenger is prepared on its own.
        class_2487 data = single(n);
        class_2487 links = new class_2487();
        // An unreadable type gives null here and the per-type rules are skipped.
        class_1299<?> type = class_1299.method_17684(n).orElse(null);
        if (type != null) for (var rule : SchematicRules.links(type).entrySet()) {
            String key = rule.getKey();
            if (!data.method_10545(key)) continue;
            switch (rule.getValue()) {
                case CLEAR -> clear(data, key);
                case REMAP -> remap(data, key, links, ids, rider);
                // Any IllegalArgumentException from remap, such as a target id outside the map or
                // an unsupported shape, falls back to clearing the field.
                case REMAP_OR_CLEAR -> {
                    try {
                        remap(data, key, links, ids, rider);
                    } catch (IllegalArgumentException nonTransferableLink) {
                        clear(data, key);
                    }
                }
                default -> { }
            }
        }
        for (String key : UUID_LINKS) if (data.method_10545(key)) {
            links.method_25927(key, mapped(data.method_10580(key), ids));
            data.method_10551(key);
        }
        if (data.method_10545("Trusted")) {
            if (!(data.method_10580("Trusted") instanceof class_2499 list)) throw invalid("entity_links");
            class_2499 mapped = new class_2499();
            for (class_2520 value : list) mapped.add(class_2512.method_25929(mapped(value, ids)));
            links.method_10566("Trusted", mapped);
            data.method_10551("Trusted");
        }
        // Accepts either spelling but not both, never on a rider, and only a compound holding
        // exactly "UUID"; the result is always stored under "Leash".
        if (data.method_10545("Leash") || data.method_10545("leash")) {
            if (rider || data.method_10545("Leash") && data.method_10545("leash")) throw invalid("entity_links");
            String key = data.method_10545("leash") ? "leash" : "Leash";
            class_2487 leash = data.method_10562(key);
            if (!leash.method_10541().equals(Set.of("UUID"))) throw invalid("entity_links");
            class_2487 mapped = new class_2487();
            mapped.method_25927("UUID", mapped(leash.method_10580("UUID"), ids));
            links.method_10566("Leash", mapped);
            data.method_10551(key);
        }

        // The copied wrapper keeps its other keys, such as "pos", next to the stripped data.
        class_2487 normalized = wrapper.method_10553();
        normalized.method_10566("nbt", data);
        UUID id = path.isEmpty() ? root : childId(root, path);
        class_1297 entity = SavedEntityData.prepareSingle(level, normalized, t, id, receipt, contents, mobs, paid);
        if (entity == null) return null;
        if (rider && entity instanceof class_1530) throw invalid("entity_links");
        // Remapped links are applied after creation by saving the entity, overlaying them and
        // loading the result, so prepareSingle receives data without the source UUIDs.
        if (!links.method_33133()) {
            class_2487 saved = SavedEntityData.snapshot(entity);
            for (String key : links.method_10541()) saved.method_10566(key, links.method_10580(key).method_10707());
            entity.method_5651(saved);
        }
        int i = 0;
        for (class_2487 child : children(n)) {
            // Each passenger gets a fresh wrapper that holds only a copy of the parent's "pos".
            class_2487 childWrapper = new class_2487();
            childWrapper.method_10566("pos", wrapper.method_10580("pos").method_10707());
            class_1297 passenger = prepareNode(level, childWrapper, child, t, root, path + "/" + i++, receipt, contents, mobs, paid, ids, true);
            // A dropped passenger returns null and is not mounted, and its living descendants are
            // dropped with it.
            if (passenger != null) mount(passenger, entity);
        }
        SavedEntityData.bounded(SavedEntityData.snapshot(entity));
        return entity;
    }

    /**
     * "Brain" keeps its other contents with "memories" emptied; any other key is removed outright.
     */
    private static void clear(class_2487 data, String key) {
        if (key.equals("Brain")) {
            class_2487 brain = data.method_10562("Brain").method_10553();
            brain.method_10566("memories", new class_2487());
            data.method_10566("Brain", brain);
        } else data.method_10551(key);
    }

    /**
     * Accepts a single value of type class_2495, a list of them, or a compound holding exactly
     * "UUID"; anything else throws. A lowercase "leash" compound is stored as "Leash", and any
     * leash spelling on a rider throws.
     */
    private static void remap(class_2487 data, String key, class_2487 links, Map<UUID, UUID> ids, boolean rider) {
        class_2520 value = data.method_10580(key);
        if (key.equalsIgnoreCase("leash") && rider) throw invalid("entity_links");
        if (value instanceof class_2495) links.method_25927(key, mapped(value, ids));
        else if (value instanceof class_2499 list) {
            class_2499 out = new class_2499();
            for (class_2520 entry : list) out.add(class_2512.method_25929(mapped(entry, ids)));
            links.method_10566(key, out);
        } else if (value instanceof class_2487 c && c.method_10541().equals(Set.of("UUID"))) {
            class_2487 out = new class_2487();
            out.method_25927("UUID", mapped(c.method_10580("UUID"), ids));
            links.method_10566(key.equals("leash") ? "Leash" : key, out);
        } else throw invalid("entity_links");
        data.method_10551(key);
    }

    /**
     * True when n or any node beneath it is not living.
     */
    private static boolean hasDecoration(class_1937 level, class_2487 n) {
        if (!living(level, n)) return true;
        for (class_2487 c : children(n)) if (hasDecoration(level, c)) return true;
        return false;
    }

    /**
     * Any failure to read the value as a UUID, or an id missing from the map, ends in the same
     * "entity_links" error.
     */
    private static UUID mapped(class_2520 value, Map<UUID, UUID> ids) {
        try {
            UUID id = ids.get(class_2512.method_25930(value));
            if (id == null) throw invalid("entity_links");
            return id;
        } catch (RuntimeException malformed) {
            throw invalid("entity_links");
        }
    }

    public static class_2487 single(class_2487 n) {
        class_2487 copy = n.method_10553();
        copy.method_10551("Passengers");
        return copy;
    }

    /**
     * Throws "entity_mount" when the mount call reports failure or leaves the rider on another
     * vehicle; the finally block restores the flag even then.
     */
    public static void mount(class_1297 rider, class_1297 vehicle) {
        boolean previous = ASSEMBLING.get();
        ASSEMBLING.set(true);
        try {
            if (!rider.method_5873(vehicle, true) || rider.method_5854() != vehicle) throw invalid("entity_mount");
            vehicle.method_24201(rider);
        } finally {
            ASSEMBLING.set(previous);
        }
    }

    /**
     * Walks the tree top down, so each vehicle is handled before its own passengers.
     */
    private static void positionMembers(class_1297 root) {
        for (class_1297 child : root.method_5685()) {
            root.method_24201(child);
            positionMembers(child);
        }
    }

    /**
     * Every node needs a unique UUID and a "norlavio:entity_receipt" in its
     * "norlavio:entity_data", and all receipts must be equal.
     */
    public static class_1297 restore(class_1937 level, class_2487 data) {
        SavedEntityData.bounded(data);
        HashSet<UUID> ids = new HashSet<>();
        UUID receipt = null;
        for (class_2487 n : nodes(data)) {
            class_2487 local = n.method_10562("norlavio:entity_data");
            if (!n.method_25928("UUID") || !ids.add(n.method_25926("UUID"))
                    || !local.method_25928("norlavio:entity_receipt")) throw invalid("entity_data");
            else if (receipt == null) receipt = local.method_25926("norlavio:entity_receipt");
            else if (!receipt.equals(local.method_25926("norlavio:entity_receipt"))) throw invalid("entity_data");
        }
        class_1297 root = restoreNode(level, data);
        positionMembers(root);
        return root;
    }

    /**
     * Builds each child subtree before mounting it on this entity.
     */
    private static class_1297 restoreNode(class_1937 level, class_2487 n) {
        class_1297 entity = class_1299.method_5892(single(n), level)
                .orElseThrow(() -> invalid("entity_type"));
        for (class_2487 child : children(n)) mount(restoreNode(level, child), entity);
        return entity;
    }

    /**
     * Works on a copy. Ids follow the same path rule as index, so a template identified with an
     * identity gets the same ids that prepare would give it.
     */
    public static class_2487 identify(class_2487 template, UUID identity, UUID receipt, int operation) {
        class_2487 n = template.method_10553();
        identifyNode(n, identity, "", receipt, operation);
        return n;
    }

    private static void identifyNode(class_2487 n, UUID identity, String path, UUID receipt, int operation) {
        n.method_25927("UUID", path.isEmpty() ? identity : childId(identity, path));
        // Copies the existing block so keys other than the two set here are kept.
        class_2487 local = n.method_10562("norlavio:entity_data").method_10553();
        local.method_25927("norlavio:entity_receipt", receipt);
        local.method_10569("norlavio:paid_operation", operation);
        n.method_10566("norlavio:entity_data", local);
        int i = 0;
        for (class_2487 child : children(n)) identifyNode(child, identity, path + "/" + i++, receipt, operation);
    }

    private static IllegalArgumentException invalid(String key) { return new IllegalArgumentException(key); }
}
