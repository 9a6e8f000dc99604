/*
 * Turns a saved entity tag with nested "Passengers" into one mounted group of live entities, and
 * rebuilds such groups later. prepare checks the tree's limits and upgrades it, then index maps
 * every saved UUID to a fresh identity built from one root identity and the node's child-index
 * path. prepareNode then builds the entities depth-first, rewriting owner, trust, leash and
 * rule-driven links through that map, and mounts each rider on its vehicle before positionMembers
 * places them. restore rebuilds an already-identified group after checking UUIDs and a shared
 * receipt, and identify stamps identities in a template with the same path scheme.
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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1530;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

/** Exact containment model: each child has one vehicle, all are acyclic and finite. */
public final class EntityGraphs {
  /**
   * walk fails at depth 17 (the root is depth 0) or when a 257th node would be added.
   */
  public static final int MAX_MEMBERS = 256, MAX_DEPTH = 16;
  /**
   * Per-thread flag that is true only while mount runs; assembling() reads it.
   */
  private static final ThreadLocal<Boolean> ASSEMBLING =
      ThreadLocal.withInitial(() -> false);
  /**
   * Top-level single-UUID keys that prepareNode remaps through the identity map for every entity
   * type.
   */
  private static final List<String> UUID_LINKS = List.of(
      "Owner", "OwnerUUID", "AngryAt", "LoveCause");

  private EntityGraphs() {}

  public static boolean assembling() { return ASSEMBLING.get(); }

  /**
   * An absent key gives an empty list, but a non-list or a list whose elements are not compounds
   * (type 10) fails as entity_data; this check is what makes the cast below hold.
   */
  public static List<class_2487> children(class_2487 node) {
    if (!node.method_10545("Passengers")) return List.of();
    if (!(node.method_10580("Passengers") instanceof class_2499 list)
        || !(list.isEmpty() || Nbt.elementType(list) == 10)) {
      throw invalid("entity_data");
    }
    return list.stream().map(tag -> (class_2487) tag).toList();
  }

  /**
   * Collects the tree in pre-order: the root, then each child subtree in list order.
   */
  public static List<class_2487> nodes(class_2487 root) {
    List<class_2487> out = new ArrayList<>();
    walk(root, out, 0);
    return out;
  }

  private static void walk(class_2487 node, List<class_2487> out, int depth) {
    if (depth > MAX_DEPTH || out.size() >= MAX_MEMBERS) {
      throw invalid("entity_memory");
    }
    out.add(node);
    for (class_2487 child : children(node)) walk(child, out, depth + 1);
  }

  /** Returns the vehicle together with every passenger it carries. */
  public static List<class_1297> members(class_1297 root) {
    return root.method_24204().toList();
  }
  /**
   * Name-based UUID of root plus path, so the rider at path "/0/1" gets the same id in index,
   * prepareNode and identifyNode.
   */
  private static UUID childId(UUID root, String path) {
    return UUID.nameUUIDFromBytes(
        (root + ":passenger:" + path).getBytes(StandardCharsets.UTF_8));
  }

  /** Snapshot, map, mutate and mount outside any world. Returns only the vehicle. */
  public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version,
      PlacementTransform transform, UUID identity, UUID receipt,
      boolean contents, boolean mobs, boolean paid) {
    if (!Nbt.has(wrapper, "nbt", 10)) throw invalid("entity_data");
    class_2487 data = SavedEntityData.upgrade(wrapper.method_68568("nbt"), version);
    // Called only for its exceptions, so over-deep or over-large trees fail before any entity is
    // created.
    nodes(data);
    Map<UUID, UUID> ids = new HashMap<>();
    Set<UUID> seen = new HashSet<>();
    // The whole map must exist before prepareNode runs, because a link may point at a node that is
    // prepared later.
    index(level, data, identity, "", mobs, ids, seen);
    class_1297 vehicle = prepareNode(level, wrapper, data, transform, identity, "", receipt,
        contents, mobs, paid, ids, false);
    // vehicle is null when the root is skipped, e.g. a living root with mobs false.
    if (vehicle != null) positionMembers(vehicle);
    return vehicle;
  }

  /**
   * Creates a throwaway entity only to classify the type; a missing type, the player type or a
   * failed creation all give entity_type.
   */
  private static boolean living(class_1937 level, class_2487 data) {
    class_1299<?> type = Port26.entityType(data).orElseThrow(() -> invalid("entity_type"));
    if (type == VersionBridge.PLAYER) throw invalid("entity_type");
    class_1297 entity = Port26.create(type, level);
    if (entity == null) throw invalid("entity_type");
    return SavedEntityData.living(entity);
  }

  private static void index(class_1937 level, class_2487 node, UUID root, String path,
      boolean mobs, Map<UUID, UUID> ids, Set<UUID> seen) {
    // UUIDs must be readable and unique across the tree; nodes without one are not indexed, so
    // links to them fail later in mapped.
    if (node.method_10545("UUID")) {
      if (!Nbt.hasUuid(node, "UUID") || !seen.add(Nbt.uuid(node, "UUID")))
        throw invalid("entity_links");
      // Only entities that will be placed get a new identity that links can map to.
      if (mobs || !living(level, node)) {
        ids.put(Nbt.uuid(node, "UUID"),
            path.isEmpty() ? root : childId(root, path));
      }
    }
    // Children are numbered from 0 in list order, as in prepareNode and identifyNode, so the paths
    // match.
    int index = 0;
    for (class_2487 child : children(node)) {
      index(level, child, root, path + "/" + index++, mobs, ids, seen);
    }
  }

  private static class_1297 prepareNode(class_1937 level, class_2487 item,
      class_2487 node, PlacementTransform geometry, UUID root, String path,
      UUID receipt, boolean contents, boolean mobs, boolean paid,
      Map<UUID, UUID> ids, boolean passenger) {
    // A skipped living entity takes its riders with it, so this is refused if any rider subtree
    // holds a non-living entity.
    if (!mobs && living(level, node)) {
      for (class_2487 child : children(node)) {
        if (hasDecoration(level, child)) throw invalid("entity_links");
      }
      return null;
    }
    // A copy without Passengers, so the removals below leave the input tree unchanged.
    class_2487 data = single(node);
    // Remapped links are kept out of the data given to prepareSingle and are loaded onto the
    // prepared entity afterwards.
    class_2487 remembered = new class_2487();
    class_1299<?> type = Port26.entityType(node).orElse(null);
    if (type != null) {
      // CLEAR drops the key, REMAP must resolve or fail, and REMAP_OR_CLEAR clears the key when
      // remapping fails.
      for (var entry : SchematicRules.links(type).entrySet()) {
        String key = entry.getKey();
        if (!data.method_10545(key)) continue;
        switch (entry.getValue()) {
          case CLEAR -> clear(data, key);
          case REMAP -> remap(data, key, remembered, ids, passenger);
          case REMAP_OR_CLEAR -> { try { remap(data, key, remembered, ids, passenger); }
              catch (IllegalArgumentException ignored) { clear(data, key); } }
          default -> { }
        }
      }
    }
    // Common owner and target links are remapped to the new identities.
    for (String key : UUID_LINKS) {
      if (data.method_10545(key)) {
        // An Owner pointing at an entity outside this group makes mapped throw entity_links,
        // rejecting the whole placement.
        Nbt.putUuid(remembered, key, mapped(data.method_10580(key), ids));
        data.method_10551(key);
      }
    }
    if (data.method_10545("Trusted")) {
      if (!(data.method_10580("Trusted") instanceof class_2499 trusted))
        throw invalid("entity_links");
      class_2499 mapped = new class_2499();
      for (class_2520 value : trusted) {
        mapped.add(Nbt.createUuid(mapped(value, ids)));
      }
      remembered.method_10566("Trusted", mapped);
      data.method_10551("Trusted");
    }
    if (data.method_10545("Leash") || data.method_10545("leash")) {
      // Leashes are same-batch entity references and are rejected on passengers.
      if (passenger || (data.method_10545("Leash") && data.method_10545("leash")))
        throw invalid("entity_links");
      // Only one spelling can be present here; the value must be a compound whose only key is
      // UUID, and the result is always stored as "leash".
      String key = data.method_10545("leash") ? "leash" : "Leash";
      class_2487 leash = data.method_68568(key);
      if (!leash.method_10541().equals(Set.of("UUID")))
        throw invalid("entity_links");
      class_2487 mapped = new class_2487();
      Nbt.putUuid(mapped, "UUID", mapped(leash.method_10580("UUID"), ids));
      remembered.method_10566("leash", mapped);
      data.method_10551(key);
    }
    // The wrapper copy keeps its other fields, such as pos, which the riders below read.
    class_2487 candidate = item.method_10553();
    candidate.method_10566("nbt", data);
    // Same id as index assigned, so a remapped link points at the id this entity really gets.
    UUID identity = path.isEmpty() ? root : childId(root, path);
    class_1297 prepared = SavedEntityData.prepareSingle(level, candidate, geometry,
        identity, receipt, contents, mobs, paid);
    // Returning here also skips this node's riders.
    if (prepared == null) return null;
    if (passenger && (prepared instanceof class_1530)) throw invalid("entity_links");
    // Remembered keys are written over a snapshot of the prepared entity, which is then loaded
    // back; this is skipped when nothing was remapped.
    if (!remembered.method_33133()) {
      class_2487 snapshot = SavedEntityData.snapshot(prepared);
      for (String key : remembered.method_10541())
        snapshot.method_10566(key, remembered.method_10580(key).method_10707());
      Port26.load(prepared, snapshot);
    }
    int index = 0;
    for (class_2487 child : children(node)) {
      class_2487 childItem = new class_2487();
      // Each rider wrapper carries only a copy of the vehicle's pos.
      childItem.method_10566("pos", item.method_10580("pos").method_10707());
      class_1297 rider = prepareNode(level, childItem, child, geometry, root,
          path + "/" + index++, receipt, contents, mobs, paid, ids, true);
      // Riders are mounted after their own riders, so each subtree is complete when it is
      // attached.
      if (rider != null) mount(rider, prepared);
    }
    // Bounds are checked on the snapshot taken after all riders are mounted.
    SavedEntityData.bounded(SavedEntityData.snapshot(prepared));
    return prepared;
  }

  /**
   * Brain keeps its other fields and only its memories become an empty compound.
   */
  private static void clear(class_2487 data, String key) {
    if (key.equals("Brain")) {
      class_2487 brain = data.method_68568("Brain").method_10553();
      brain.method_10566("memories", new class_2487());
      data.method_10566("Brain", brain);
    } else data.method_10551(key);
  }

  /**
   * Accepts a single UUID tag, a list of UUIDs or a compound holding only UUID; any other shape is
   * entity_links, and each accepted key is removed from data.
   */
  private static void remap(class_2487 data, String key, class_2487 remembered,
      Map<UUID, UUID> ids, boolean passenger) {
    class_2520 value = data.method_10580(key);
    if (key.equalsIgnoreCase("leash") && passenger) throw invalid("entity_links");
    if (value instanceof class_2495) {
      Nbt.putUuid(remembered, key, mapped(value, ids));
    } else if (value instanceof class_2499 list) {
      class_2499 mapped = new class_2499();
      for (class_2520 element : list)
        mapped.add(Nbt.createUuid(mapped(element, ids)));
      remembered.method_10566(key, mapped);
    } else if (value instanceof class_2487 compound
        && compound.method_10541().equals(Set.of("UUID"))) {
      class_2487 mapped = new class_2487();
      Nbt.putUuid(mapped, "UUID", mapped(compound.method_10580("UUID"), ids));
      // Compound "Leash" is stored as "leash", as in prepareNode.
      remembered.method_10566(key.equals("Leash") ? "leash" : key, mapped);
    } else throw invalid("entity_links");
    data.method_10551(key);
  }

  /**
   * True if this node or any descendant is not living; stops at the first match.
   */
  private static boolean hasDecoration(class_1937 level, class_2487 node) {
    if (!living(level, node)) return true;
    for (class_2487 child : children(node)) if (hasDecoration(level, child)) return true;
    return false;
  }

  private static UUID mapped(class_2520 value, Map<UUID, UUID> ids) {
    // Any read failure, including a malformed value, is reported the same way as an unknown id.
    try {
      UUID replacement = ids.get(Nbt.loadUuid(value));
      if (replacement == null) throw invalid("entity_links");
      return replacement;
    } catch (RuntimeException failure) {
      throw invalid("entity_links");
    }
  }

  /** The exact saved object owned by one spawned entity, without its mount tree. */
  public static class_2487 single(class_2487 node) {
    class_2487 copy = node.method_10553();
    copy.method_10551("Passengers");
    return copy;
  }

  /** Mounts a rider on a vehicle while marking the thread as assembling. */
  public static void mount(class_1297 rider, class_1297 vehicle) {
    // Restoring the saved value lets nested calls leave the outer state intact.
    boolean previous = ASSEMBLING.get();
    ASSEMBLING.set(true);
    try {
      // The mount must report success and leave the rider on this vehicle before it is positioned.
      if (!VersionBridge.ride(rider, vehicle)
          || rider.method_5854() != vehicle)
        throw invalid("entity_mount");
      vehicle.method_24201(rider);
    } finally {
      ASSEMBLING.set(previous);
    }
  }

  /** Position after every entity in this replacement group is already mounted. */
  private static void positionMembers(class_1297 vehicle) {
    // Each vehicle positions its direct riders before recursing into them.
    for (class_1297 rider : vehicle.method_5685()) {
      vehicle.method_24201(rider);
      positionMembers(rider);
    }
  }

  public static class_1297 restore(class_1937 level, class_2487 root) {
    // Besides the size check here, nodes() below also enforces the depth and member limits.
    SavedEntityData.bounded(root);
    Set<UUID> ids = new HashSet<>();
    UUID receipt = null;
    for (class_2487 node : nodes(root)) {
      class_2487 data = node.method_68568("norlavio:entity_data");
      // Every member must carry a unique UUID and the same receipt.
      if (!Nbt.hasUuid(node, "UUID") || !ids.add(Nbt.uuid(node, "UUID"))
          || !Nbt.hasUuid(data, "norlavio:entity_receipt")) throw invalid("entity_data");
      // The first node's receipt is the one every later node must equal.
      if (receipt == null) receipt = Nbt.uuid(data, "norlavio:entity_receipt");
      else if (!receipt.equals(Nbt.uuid(data, "norlavio:entity_receipt")))
        throw invalid("entity_data");
    }
    class_1297 vehicle = restoreNode(level, root);
    positionMembers(vehicle);
    return vehicle;
  }

  private static class_1297 restoreNode(class_1937 level, class_2487 node) {
    // Each entity is created from its own tag without Passengers; its riders are built and mounted
    // before it is returned.
    class_1297 parent = Port26.create(single(node), level)
        .orElseThrow(() -> invalid("entity_type"));
    for (class_2487 child : children(node)) mount(restoreNode(level, child), parent);
    return parent;
  }

  /** Applies one shared identity/receipt/operation across the recorded group. */
  public static class_2487 identify(class_2487 template, UUID identity, UUID receipt,
      int operation) {
    // Works on a copy, so the template is unchanged.
    class_2487 root = template.method_10553();
    identifyNode(root, identity, "", receipt, operation);
    return root;
  }

  private static void identifyNode(class_2487 node, UUID identity, String path,
      UUID receipt, int operation) {
    // Root gets identity itself; the first child gets childId(identity, "/0").
    Nbt.putUuid(node, "UUID", path.isEmpty() ? identity : childId(identity, path));
    // Receipt and operation go into a copy of the node's entity data, which then replaces it.
    class_2487 data = node.method_68568("norlavio:entity_data").method_10553();
    Nbt.putUuid(data, "norlavio:entity_receipt", receipt);
    data.method_10569("norlavio:paid_operation", operation);
    node.method_10566("norlavio:entity_data", data);
    int index = 0;
    for (class_2487 child : children(node))
      identifyNode(child, identity, path + "/" + index++, receipt, operation);
  }

  /**
   * The reason id is the exception message.
   */
  private static IllegalArgumentException invalid(String id) {
    return new IllegalArgumentException(id);
  }
}
