/*
 * Validates and rebuilds saved entity compounds so they can be moved, placed through a
 * mirror-and-rotate transform, or compared against live entities. Placement goes through
 * preparePolicy to EntityGraphs, which calls prepareSingle for each entity. prepareSingle lets a
 * posted TransferEvent rewrite the data first, then a SchematicRules entry, and otherwise falls
 * back to a fixed key allow-list for a few vanilla families. It then sets identity, position,
 * rotation and hanging anchors, loads the result into a fresh entity and checks it. relocate works
 * the same way through RelocationEvent. Every failure is an IllegalArgumentException whose message
 * is a short key such as entity_links or bounds.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.platform.EntityMetadata;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1530;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1534;
import net.minecraft.class_155;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2483;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5135;
import net.minecraft.class_7923;

public final class SavedEntityData {
    /**
     * Size cap used by bounded: 256 * 1024 = 262,144 bytes.
     */
    public static final int MAX_BYTES = 256 * 1024;
    public static final String RECEIPT = "norlavio:entity_receipt";
    public static final String POSITION_ANCHOR = "norlavio:position_anchor";
    /**
     * Keys removed by comparable, so movement, air, fire and similar runtime state never cause a
     * mismatch.
     */
    private static final List<String> VOLATILE = List.of(
            "Motion",
            "Air",
            "Fire",
            "FallDistance",
            "OnGround",
            "PortalCooldown",
            "TicksFrozen");

    private SavedEntityData() {
    }

    /**
     * Works on a copy, so the caller's compound is never changed. The size check runs both before
     * migration, to refuse oversized input, and after, because migration can grow the data. A
     * negative version, or one at or above the running game's data version, skips migration.
     */
    public static class_2487 upgrade(class_2487 source, int version) {
        class_2487 data = source.method_10553();
        bounded(data);
        int current = class_155.method_16673().method_37912().method_38494();
        if (version >= 0 && version < current) data = SavedDataMigration.entity(data, version);
        bounded(data);
        return data;
    }

    /**
     * Posted by prepareSingle so a handler can supply the whole compound to load. A resolved
     * result is used in place of both the rule path and the native fallback. The constructor
     * stores a copy, source() hands out a new copy on each call, and resolve keeps a copy. A
     * handler therefore cannot change the stored data or the result after the fact. resolve
     * rejects null.
     */
    public static final class TransferEvent extends Event {
        public final class_1299<?> type;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final class_2487 source;
        private class_2487 result;

        private TransferEvent(
                class_1299<?> type,
                class_2487 source,
                PlacementTransform transform,
                boolean copyContents) {
            this.type = type;
            this.source = source.method_10553();
            this.transform = transform;
            this.copyContents = copyContents;
        }

        public class_2487 source() { return source.method_10553(); }

        public void resolve(class_2487 result) {
            this.result = Objects.requireNonNull(result).method_10553();
        }
    }

    /**
     * Posted by relocate for entities that cannot be moved unchanged. The delta is stored as its
     * own copy, and source and result are copied in the same way as in TransferEvent. If no
     * handler calls resolve, relocate fails with printer_relocation.
     */
    public static final class RelocationEvent extends Event {
        public final class_1299<?> type;
        public final class_2338 delta;
        private final class_2487 source;
        private class_2487 result;

        private RelocationEvent(class_1299<?> type, class_2487 source, class_2338 delta) {
            this.type = type;
            this.source = source.method_10553();
            this.delta = delta.method_10062();
        }

        public class_2487 source() { return source.method_10553(); }

        public void resolve(class_2487 result) {
            this.result = Objects.requireNonNull(result).method_10553();
        }
    }

    /**
     * Keys a vanilla entity may hold and still be returned unchanged by relocate. Any other key
     * sends the entity to a RelocationEvent handler.
     */
    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set.of(
            "id", "Pos", "Motion", "Rotation", "Air", "Fire", "FallDistance", "OnGround",
            "PortalCooldown", "Invulnerable", "Silent", "NoGravity", "Tags", "CustomName",
            "CustomNameVisible", "Glowing", "HasVisualFire", "TicksFrozen", "Health", "HurtTime",
            "HurtByTimestamp", "DeathTime", "AbsorptionAmount", "FallFlying", "Attributes",
            "attributes", "ActiveEffects", "active_effects", "HandItems", "ArmorItems",
            "HandDropChances", "ArmorDropChances", "CanPickUpLoot", "PersistenceRequired",
            "Pose", "Small", "ShowArms", "NoBasePlate", "Marker", "DisabledSlots", "Invisible",
            "Item", "ItemRotation", "ItemDropChance", "Fixed", "Facing", "facing", "TileX", "TileY", "TileZ",
            "variant", "Type", "HurtDirection", "Damage", "BubbleTime", "DisplayState",
            "DisplayOffset", "CustomDisplayTile", "MinecartFlippedRotation", "TNTFuse",
            "PushX", "PushZ", "CanUpdate", "can_update");

    /**
     * Returns the data unchanged for a zero delta, or for a vanilla-namespace entity whose keys
     * are all in RELOCATION_NATIVE_CONFIG. Before that test, empty storage compounds are dropped
     * from the key set, and so is a Brain holding nothing but an empty or missing memories entry.
     * Otherwise a handler must resolve the event. Its result is size-checked and may not carry
     * Passengers or UUID. Its id is then forced back to the original type's registry name.
     */
    public static class_2487 relocate(class_2487 frozen, class_2338 delta) {
        class_2487 source = EntityGraphs.single(frozen);
        if (delta.equals(class_2338.field_10980)) return source;
        // A compound whose id does not resolve to a registered type fails here with entity_type.
        class_1299<?> type = class_1299.method_17684(source).orElseThrow(() -> invalid("entity_type"));
        class_2960 name = class_7923.field_41177.method_10221(type);
        Set<String> nativeKeys = new HashSet<>(source.method_10541());
        for (String key : List.of("NeoForgeData", "ForgeData", "ForgeCaps", "norlavio:entity_data", "neoforge:attachments")) {
            // Empty storage compounds count as absent.
            if (source.method_10573(key, 10) && source.method_10562(key).method_33133()) nativeKeys.remove(key);
        }
        if (source.method_10573("Brain", 10)) {
            class_2487 brain = source.method_10562("Brain");
            // allMatch is true on an empty key set, so an empty Brain compound also counts as
            // absent.
            if (brain.method_10541().stream().allMatch(key -> key.equals("memories"))
                    && (!brain.method_10545("memories") || (brain.method_10573("memories", 10)
                            && brain.method_10562("memories").method_33133()))) nativeKeys.remove("Brain");
        }
        // Vanilla entities holding only native keys need no rewriting; anything else needs a handler.
        if (name.method_12836().equals("minecraft") && RELOCATION_NATIVE_CONFIG.containsAll(nativeKeys)) return source;
        RelocationEvent event = new RelocationEvent(type, source, delta);
        Events.post(event);
        if (event.result == null) throw new IllegalArgumentException("printer_relocation");
        bounded(event.result);
        if (event.result.method_10545("Passengers") || event.result.method_10545("UUID")) {
            throw invalid("entity_links");
        }
        event.result.method_10582("id", name.toString());
        return event.result.method_10553();
    }

    /**
     * Defaults to including mobs, with no paid-equipment allowance.
     */
    public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform,
            UUID identity, UUID receipt, boolean copyContents) {
        return prepare(level, wrapper, version, transform, identity, receipt, copyContents, true);
    }

    public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform,
            UUID identity, UUID receipt, boolean copyContents, boolean includeMobs) {
        return preparePolicy(level, wrapper, version, transform, identity, receipt, copyContents, includeMobs, false);
    }

    /**
     * Prepares without contents or mobs, but admits equipment items that carry contents.
     */
    public static class_1297 preparePaid(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform,
            UUID identity, UUID receipt) {
        return preparePolicy(level, wrapper, version, transform, identity, receipt, false, false, true);
    }

    /**
     * Rethrows exceptions whose message matches entity_ followed by lowercase letters or
     * underscores, or equals bounds, unchanged. Every other runtime exception, including ones with
     * a null message, is wrapped as entity_data with the original as cause. For example,
     * entity_links passes through, while a NullPointerException becomes entity_data.
     */
    private static class_1297 preparePolicy(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform,
            UUID identity, UUID receipt, boolean copyContents, boolean includeMobs, boolean paidEquipment) {
        try {
            return EntityGraphs.prepare(level, wrapper, version, transform, identity, receipt, copyContents, includeMobs, paidEquipment);
        } catch (RuntimeException exception) {
            String key = exception.getMessage();
            if (key != null && (key.matches("entity_[a-z_]+") || key.equals("bounds"))) throw exception;
            throw new IllegalArgumentException("entity_data", exception);
        }
    }

    /**
     * The wrapper must hold the entity under nbt, its local position under pos, and for hanging
     * entities a three-int blockPos. Returns null when mobs are excluded and the type is living.
     * The returned entity has already loaded the final data, carries the given identity, and has
     * the receipt written to its metadata. The steps run in a fixed order: select the data,
     * rewrite position and rotation, validate, fix hanging anchors, load, then verify. Loading
     * earlier would miss the rewritten keys.
     */
    static class_1297 prepareSingle(class_1937 level, class_2487 wrapper, PlacementTransform transform,
            UUID identity, UUID receipt, boolean copyContents, boolean includeMobs, boolean paidEquipment) {
        if (!wrapper.method_10573("nbt", 10)) throw invalid("entity_data");
        class_2487 data = wrapper.method_10562("nbt").method_10553();
        // Cleaned before the handler and rule see the data, so markers from an earlier placement
        // never reach the new entity.
        for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data")) {
            if (data.method_10573(key, 10)) {
                var local = data.method_10562(key);
                // Receipt and paid markers are stripped; other keys remain.
                local.method_10551(RECEIPT);
                local.method_10551("norlavio:paid_operation");
                if (local.method_33133()) data.method_10551(key);
            }
        }
        class_2960 name = class_2960.method_12829(data.method_10558("id"));
        class_1299<?> type = name == null ? null : class_7923.field_41177.method_17966(name).orElse(null);
        // Besides unknown ids, one specific type is always refused here.
        if (type == null || type == class_1299.field_6097) throw invalid("entity_type");
        class_1297 entity = type.method_5883(level);
        if (entity == null) throw invalid("entity_type");
        // Checked on a throwaway instance, so no event is posted for skipped mobs.
        if (!includeMobs && living(entity)) return null;
        var event = new TransferEvent(type, data, transform, copyContents);
        Events.post(event);
        // The rule is only looked up when no handler resolved the event.
        SchematicRules.EntityRule rule = event.result == null ? SchematicRules.entity(type) : null;
        SchematicRules.Data ruled = rule == null ? null : rule.data();
        if (event.result != null) data = event.result.method_10553();
        else if (ruled != null) data = selectByRule(entity, data, ruled, copyContents);
        else {
            // Without a handler or rule, only vanilla hanging entities, armor stands, vehicles
            // and mobs fall back to their native schema.
            boolean nativeSchema = entity.getClass().getPackageName().startsWith("net.minecraft.")
                    && (entity instanceof class_1530
                            || entity instanceof class_1531 || entity instanceof class_1688
                            || entity instanceof class_1690 || entity instanceof class_1308);
            if (!nativeSchema) throw invalid("entity_adapter");
            // The allowed keys are what a fresh entity of this type saves, plus the common extras
            // listed below. Any other key in the source rejects the entity.
            var known = new java.util.HashSet<>(snapshot(entity).method_10541());
            known.addAll(List.of(
                    "CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing", "HasVisualFire",
                    "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast",
                    "Item", "ItemRotation", "ItemDropChance", "Items", "Inventory", "LootTable", "LootTableSeed",
                    "norlavio:entity_data", "neoforge:attachments",
                    "Passengers", "Leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Target",
                    "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ", "Offers"));
            known.addAll(List.of("NoAI", "DeathLootTable", "DeathLootTableSeed", "body_armor_item",
                    "body_armor_drop_chance", "neoforge:spawn_type"));
            known.addAll(List.of("NeoForgeData", "ForgeData", "norlavio:entity_data"));
            if (!known.containsAll(data.method_10541())) throw invalid("entity_adapter");
            // Storage compounds may be present only when empty, since the fallback cannot
            // interpret their contents.
            if (nonempty(data, "NeoForgeData") || nonempty(data, "ForgeData")
                    || nonempty(data, "norlavio:entity_data") || nonempty(data, "neoforge:attachments"))
                throw invalid("entity_adapter");
            for (String key : List.of("Passengers", "Leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause",
                    "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ"))
                if (nonempty(data, key)) throw invalid("entity_links");
            // A Brain is allowed only with empty memories. A missing memories entry yields an
            // empty compound here and passes.
            if (data.method_10545("Brain") && !data.method_10562("Brain").method_10562("memories").method_33133())
                throw invalid("entity_links");
            // Trades are refused outright rather than dropped when contents are not copied.
            if (!copyContents && nonempty(data, "Offers")) throw invalid("entity_adapter");
            if (!copyContents) {
                // Without contents, inventories, loot and experience are dropped.
                for (String key : List.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel",
                        "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed")) data.method_10551(key);
            }
        }
        // Repeated after the handler and rule paths, because selectByRule allows the Passengers
        // key and a handler result is not otherwise checked for it.
        if (nonempty(data, "Passengers")) throw invalid("entity_links");
        // The two-long form is removed so only the new identity remains.
        data.method_10551("UUIDMost");
        data.method_10551("UUIDLeast");
        data.method_25927("UUID", identity);
        data.method_10582("id", name.toString());
        class_243 local = position(wrapper.method_10554("pos", 6));
        // Motion is zeroed so the placed entity does not keep velocity from the source.
        class_243 world = point(local, transform);
        data.method_10566("Pos", vector(world));
        data.method_10566("Motion", vector(class_243.field_1353));
        // An odd mirror, meaning exactly one axis flipped, reverses handedness. That case needs
        // the pose mirrored and the hands swapped. Two flips together equal a half turn and need
        // neither.
        if (entity instanceof class_1531 && (transform.mirrorX() != transform.mirrorZ())) mirrorStand(data);
        var rotation = data.method_10554("Rotation", 5);
        // A missing Rotation counts as yaw 0 and pitch 0. A present one must have exactly two
        // finite entries. Pitch is kept as is, because the transform only turns about the vertical
        // axis.
        float yaw = rotation.isEmpty() ? 0F : rotation.method_10604(0);
        float pitch = rotation.isEmpty() ? 0F : rotation.method_10604(1);
        if (!rotation.isEmpty() && rotation.size() != 2 || !(Float.isFinite(yaw) && Float.isFinite(pitch)))
            throw invalid("entity_data");
        var angles = new class_2499();
        angles.add(class_2494.method_23244(yaw(yaw, transform)));
        angles.add(class_2494.method_23244(pitch));
        data.method_10566("Rotation", angles);
        // Paid placement still admits items that carry contents, even though copyContents is
        // false.
        validateItems(data, level, copyContents || paidEquipment);
        bounded(data);
        // Parsing the painting data rejects a variant that cannot be read.
        if (entity instanceof class_1534)
            class_1534.method_48929(data).orElseThrow(() -> invalid("entity_data"));
        // Parsing the custom name rejects malformed text.
        if (data.method_10545("CustomName")) class_2561.class_2562.method_10877(data.method_10558("CustomName"));
        class_2338 hangingAnchor = null;
        if (entity instanceof class_1530) {
            // Paintings store a horizontal facing under "facing", other hanging entities a
            // full facing under "Facing".
            String attachment = entity instanceof class_1534 ? "facing" : "Facing";
            // The stored facing must be numeric and in range, 0 to 3 for paintings and 0 to 5
            // otherwise.
            int source = data.method_10571(attachment);
            if (!data.method_10573(attachment, 99) || source < 0
                    || source > (entity instanceof class_1534 ? 3 : 5)) {
                throw invalid("entity_data");
            }
            var block = wrapper.method_10554("blockPos", 3);
            if (block.size() != 3) throw invalid("entity_anchor");
            GridPos localAnchor = new GridPos(block.method_10600(0), block.method_10600(1), block.method_10600(2));
            // The offset between the entity's position and its block anchor is measured by loading
            // the data into the entity itself. The offset depends on facing, so it is measured
            // again after the facing is transformed.
            class_243 originalOffset = hangingOffset(entity, data);
            // A position-marked wrapper derives the block anchor from the stored position.
            if (wrapper.method_10577(POSITION_ANCHOR)) {
                // The anchor is the stored position minus the offset, and it must be a whole block
                // within 1.0E-5 on each axis.
                class_243 anchor = local.method_1020(originalOffset);
                localAnchor = new GridPos(anchorCoordinate(anchor.field_1352), anchorCoordinate(anchor.field_1351),
                        anchorCoordinate(anchor.field_1350));
            }
            // The center is placed through the same point transform as ordinary positions.
            // Subtracting the new offset then gives the target anchor.
            class_243 desiredCenter = point(new class_243(localAnchor.x(), localAnchor.y(), localAnchor.z())
                    .method_1019(originalOffset), transform);
            class_2350 sourceDirection = entity instanceof class_1534 ? class_2350.method_10139(source)
                    : class_2350.method_10143(source);
            class_2350 direction = direction(sourceDirection, transform);
            data.method_10567(attachment, (byte) (entity instanceof class_1534
                    ? direction.method_10161() : direction.method_10146()));
            if (entity instanceof class_1533) {
                int roll = data.method_10571("ItemRotation");
                if (roll < 0 || roll > 7) throw invalid("entity_data");
                // Mirroring reverses the spin, for example roll 3 becomes -3, which floorMod turns
                // into 5.
                if (transform.mirrorX() != transform.mirrorZ()) roll = -roll;
                if (sourceDirection.method_10166() == class_2350.class_2351.field_11052) {
                    // Frames facing up and down turn their item in opposite directions.
                    roll += transform.quarterTurns() * 2 * (sourceDirection == class_2350.field_11036 ? 1 : -1);
                }
                data.method_10567("ItemRotation", (byte) Math.floorMod(roll, 8));
            }
            class_243 targetAnchor = desiredCenter.method_1020(hangingOffset(entity, data));
            hangingAnchor = new class_2338(anchorCoordinate(targetAnchor.field_1352),
                    anchorCoordinate(targetAnchor.field_1351), anchorCoordinate(targetAnchor.field_1350));
            // Pos and the Tile keys are set together so they agree when the entity loads.
            data.method_10566("Pos", vector(class_243.method_24953(hangingAnchor)));
            data.method_10569("TileX", hangingAnchor.method_10263());
            data.method_10569("TileY", hangingAnchor.method_10264());
            data.method_10569("TileZ", hangingAnchor.method_10260());
        }
        bounded(data);
        // This load replaces whatever the hangingOffset probes left in the entity.
        entity.method_5651(data);
        EntityMetadata.data(entity).method_25927(RECEIPT, receipt);
        // The loaded entity must report exactly the computed anchor. Otherwise its placement
        // changed during loading.
        if (entity instanceof class_1530 hanging && !hanging.method_6896().equals(hangingAnchor)) {
            throw invalid("entity_anchor");
        }
        // Type and identity must survive loading unchanged.
        if (entity.method_5864() != type || !entity.method_5667().equals(identity)) throw invalid("entity_data");
        // A final size check runs on what the loaded entity itself would save.
        bounded(snapshot(entity));
        return entity;
    }

    /**
     * The allowed keys are the entity's own saved keys, plus the rule's settings and contents, the
     * common extras, and the link keys SchematicRules registers for the type. Any other key
     * rejects the entity. Storage compounds are allowed only when the rule names them. Without
     * contents, the rule's contents keys and the standard resource keys are removed, except keys
     * the rule lists as settings. For example, a rule with Items among its settings keeps Items.
     */
    private static class_2487 selectByRule(class_1297 entity, class_2487 data, SchematicRules.Data rule,
            boolean copyContents) {
        var known = new java.util.HashSet<>(snapshot(entity).method_10541());
        known.addAll(rule.settings());
        known.addAll(rule.contents());
        known.addAll(List.of("CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing",
                "HasVisualFire", "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast", "Passengers",
                "norlavio:entity_data"));
        known.addAll(SchematicRules.links(entity.method_5864()).keySet());
        for (String key : data.method_10541()) if (!known.contains(key)) throw invalid("entity_adapter");
        for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data", "neoforge:attachments"))
            if (nonempty(data, key) && !rule.settings().contains(key) && !rule.contents().contains(key))
                throw invalid("entity_adapter");
        // The list includes the lowercase leash key as well as Leash.
        for (String key : List.of("Leash", "leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Target",
                "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ"))
            if (nonempty(data, key)) throw invalid("entity_links");
        if (data.method_10545("Brain") && !data.method_10562("Brain").method_10562("memories").method_33133())
            throw invalid("entity_links");
        if (!copyContents) {
            var resources = new java.util.HashSet<>(rule.contents());
            for (String key : List.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel",
                    "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed", "Offers"))
                if (!rule.settings().contains(key)) resources.add(key);
            resources.forEach(data::method_10551);
        }
        return data;
    }

    /**
     * Copies the data, puts Tile 0,0,0 and a Pos built from the origin block, then loads that
     * probe into the given entity. It returns the entity's position, which is the offset from an
     * origin anchor. The entity's state is overwritten as a side effect.
     */
    private static class_243 hangingOffset(class_1297 entity, class_2487 selected) {
        class_2487 probe = selected.method_10553();
        probe.method_10569("TileX", 0);
        probe.method_10569("TileY", 0);
        probe.method_10569("TileZ", 0);
        probe.method_10566("Pos", vector(class_243.method_24953(class_2338.field_10980)));
        entity.method_5651(probe);
        return entity.method_19538();
    }

    /**
     * Rounds to the nearest integer, refusing non-finite values, values more than 1.0E-5 from it,
     * and magnitudes above 30,000,000. For example, 4.000001 gives 4, and 4.5 throws
     * entity_anchor.
     */
    private static int anchorCoordinate(double value) {
        double rounded = Math.rint(value);
        if (!Double.isFinite(value) || Math.abs(value - rounded) > 1.0E-5 || Math.abs(rounded) > 30_000_000)
            throw invalid("entity_anchor");
        return (int) rounded;
    }

    /**
     * True when the key is present and is not an empty collection or an empty compound. A present
     * scalar always counts, even zero.
     */
    private static boolean nonempty(class_2487 data, String key) {
        class_2520 tag = data.method_10580(key);
        return tag != null && (!(tag instanceof class_2483<?> collection) || !collection.isEmpty())
                && (!(tag instanceof class_2487 compound) || !compound.method_33133());
    }

    /** Mirrors an armor stand's pose and swaps its hand items. */
    private static void mirrorStand(class_2487 data) {
        // Only the six limb keys are allowed, each with three finite angles. The first angle is
        // kept and the other two are negated, and Left and Right keys are exchanged. A missing
        // Pose gives an empty loop and is not written back.
        class_2487 pose = data.method_10562("Pose").method_10553();
        class_2487 mirrored = new class_2487();
        for (String key : pose.method_10541()) {
            if (!Set.of("Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg").contains(key))
                throw invalid("entity_data");
            class_2499 angles = pose.method_10554(key, 5);
            if (angles.size() != 3) throw invalid("entity_data");
            class_2499 values = new class_2499();
            for (int axis = 0; axis < 3; axis++) {
                float value = angles.method_10604(axis);
                if (!Float.isFinite(value)) throw invalid("entity_data");
                values.add(class_2494.method_23244(axis == 0 ? value : -value));
            }
            String part = key.startsWith("Left") ? key.replace("Left", "Right")
                    : key.startsWith("Right") ? key.replace("Right", "Left") : key;
            mirrored.method_10566(part, values);
        }
        if (data.method_10545("Pose")) data.method_10566("Pose", mirrored);
        // Hands are swapped only when exactly two entries exist; armor stays in its order.
        class_2499 hands = data.method_10554("HandItems", 10);
        if (hands.size() == 2) {
            class_2499 swapped = new class_2499();
            swapped.add(hands.method_10534(1).method_10707());
            swapped.add(hands.method_10534(0).method_10707());
            data.method_10566("HandItems", swapped);
        }
    }

    /**
     * Gathers single-item keys and the equipment and inventory lists. Armor lists must hold four
     * entries and hand lists two. A list of any other element type is refused. Empty entries are
     * skipped. Every other entry must parse to a non-empty stack. When contents are not allowed,
     * an item whose tag holds block-entity, item or entity data fails with entity_item_resources.
     */
    private static void validateItems(class_2487 data, class_1937 level, boolean contents) {
        List<class_2487> items = new ArrayList<>();
        for (String key : List.of("Item", "body_armor_item")) {
            if (data.method_10545(key)) {
                if (data.method_10573(key, 10)) items.add(data.method_10562(key));
                else throw invalid("entity_data");
            }
        }
        for (String key : List.of("ArmorItems", "HandItems", "Items", "Inventory")) {
            if (!data.method_10545(key)) continue;
            if (data.method_10580(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == 10)) {
                if (key.equals("ArmorItems") && list.size() != 4 || key.equals("HandItems") && list.size() != 2)
                    throw invalid("entity_data");
                for (class_2520 item : list) items.add((class_2487) item);
            } else throw invalid("entity_data");
        }
        for (class_2487 item : items) {
            if (item.method_33133()) continue;
            class_1799 stack = class_1799.method_7915(item);
            if (stack.method_7960()) throw invalid("entity_data");
            // Map items refer to saved map data outside the schematic.
            if (stack.method_7985() && stack.method_7969().method_10545("map"))
                throw invalid("entity_links");
            if (!contents) {
                class_2487 components = item.method_10562("tag");
                for (String key : List.of("BlockEntityTag", "Items", "EntityTag"))
                    if (components.method_10545(key)) throw invalid("entity_item_resources");
            }
        }
    }

    public static class_1297 restore(class_1937 level, class_2487 data) {
        return EntityGraphs.restore(level, data);
    }

    public static class_2487 snapshot(class_1297 entity) {
        class_2487 n = new class_2487();
        // A false return from the save call is treated as an unsaveable entity and rejected.
        if (!entity.method_5786(n)) {
            throw invalid("entity_data");
        }
        bounded(n);
        return n;
    }

    /**
     * Normalizes saved data for comparison: drops volatile keys, recurses into passengers and
     * drops attributes left at their defaults, sorting the rest by name.
     */
    public static class_2487 comparable(class_2487 data) {
        class_2487 n = data.method_10553();
        VOLATILE.forEach(n::method_10551);
        if (n.method_10545("Passengers")) {
            var children = new class_2499();
            for (class_2487 child : EntityGraphs.children(n)) children.add(comparable(child));
            n.method_10566("Passengers", children);
        }
        // Attributes that exactly match the type's default value, carry no modifiers and hold only
        // Name, Base and Modifiers are dropped, so an explicit default compares equal to an
        // omitted one. The rest are ordered by name. If two entries share a name, the later one
        // replaces the earlier.
        if (n.method_10573("Attributes", 9)) {
            var type = class_1299.method_17684(n).orElse(null);
            class_5132 defaults = type == null ? null : class_5135.method_26873((class_1299) type);
            var sorted = new TreeMap<String, class_2487>();
            for (class_2520 tag : n.method_10554("Attributes", 10)) {
                var entry = (class_2487) tag;
                var name = class_2960.method_12829(entry.method_10558("Name"));
                class_1320 attribute = name == null ? null
                        : class_7923.field_41190.method_17966(name).orElse(null);
                boolean redundant = defaults != null && attribute != null
                        && defaults.method_27310(attribute)
                        && entry.method_10541().stream().allMatch(key -> Set.of("Name", "Base", "Modifiers").contains(key))
                        && entry.method_10554("Modifiers", 10).isEmpty()
                        && Double.compare(entry.method_10574("Base"),
                                defaults.method_26864(attribute)) == 0;
                if (!redundant) sorted.put(entry.method_10558("Name"), entry);
            }
            var list = new class_2499();
            sorted.values().forEach(list::add);
            n.method_10566("Attributes", list);
        }
        return n;
    }

    public static boolean matches(class_1297 entity, class_2487 expected) {
        // Both sides go through comparable, so passengers, attribute order and volatile keys do
        // not affect the result.
        return !entity.method_31481() && comparable(snapshot(entity)).equals(comparable(expected));
    }

    public static boolean living(class_1297 entity) {
        // Armor stands are excluded, so they are placed even when mobs are not.
        return entity instanceof class_1309 && !(entity instanceof class_1531);
    }

    /**
     * Mirrors x or z as 1 minus the value, then maps each quarter turn (x, z) to (1 - z, x), then
     * adds the anchor. For example, local (0.25, y, 0.75) with mirrorX and one turn gives x =
     * 0.75, then (0.25, 0.75), plus the anchor.
     */
    public static class_243 point(class_243 local, PlacementTransform t) {
        double x = local.field_1352;
        double z = local.field_1350;
        if (t.mirrorX()) x = 1 - x;
        if (t.mirrorZ()) z = 1 - z;
        for (int n = 0; n < t.quarterTurns(); n++) {
            double old = x;
            x = 1 - z;
            z = old;
        }
        return new class_243(x + t.anchor().x(), local.field_1351 + t.anchor().y(), z + t.anchor().z());
    }

    /**
     * Turns the yaw into a horizontal facing vector, applies the same mirrors and quarter turns as
     * point, and converts back. For example, yaw 90 gives x = -1, mirrorX makes x = 1, and
     * atan2(-1, 0) gives -90.
     */
    public static float yaw(float yaw, PlacementTransform t) {
        double radians = Math.toRadians(yaw);
        double x = -Math.sin(radians);
        double z = Math.cos(radians);
        if (t.mirrorX()) x = -x;
        if (t.mirrorZ()) z = -z;
        for (int n = 0; n < t.quarterTurns(); n++) {
            double old = x;
            x = -z;
            z = old;
        }
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /**
     * Maps the direction's unit offsets through the transform's direction mapping and looks up the
     * direction for the result.
     */
    public static class_2350 direction(class_2350 d, PlacementTransform t) {
        GridPos p = t.applyDirection(new GridPos(d.method_10148(), d.method_10164(), d.method_10165()));
        return class_2350.method_50026(p.x(), p.y(), p.z());
    }

    /**
     * Requires exactly three finite coordinates, each within 30,000,000 in magnitude. Out-of-range
     * values fail with bounds rather than entity_data, which preparePolicy passes through
     * unchanged.
     */
    public static class_243 position(class_2499 list) {
        if (list.size() != 3) throw invalid("entity_data");
        class_243 p = new class_243(list.method_10611(0), list.method_10611(1), list.method_10611(2));
        if (!Double.isFinite(p.field_1352) || !Double.isFinite(p.field_1351) || !Double.isFinite(p.field_1350)
                || Math.abs(p.field_1352) > 30_000_000 || Math.abs(p.field_1350) > 30_000_000
                || Math.abs(p.field_1351) > 30_000_000) {
            throw invalid("bounds");
        }
        return p;
    }

    public static class_2499 vector(class_243 p) {
        var list = new class_2499();
        list.add(class_2489.method_23241(p.field_1352));
        list.add(class_2489.method_23241(p.field_1351));
        list.add(class_2489.method_23241(p.field_1350));
        return list;
    }

    public static void bounded(class_2487 n) {
        if (n.method_47988() > MAX_BYTES) throw invalid("entity_memory");
    }

    /**
     * Only creates the exception; the message is the key that preparePolicy filters on.
     */
    private static IllegalArgumentException invalid(String key) {
        return new IllegalArgumentException(key);
    }
}
