/*
 * Checks, migrates, moves and rebuilds saved entity data for schematic placement. upgrade migrates
 * older payloads and relocate shifts one frozen entity by a block delta. The prepare entry points
 * pass through preparePolicy to EntityGraphs, and prepareSingle handles one entity of that graph.
 * prepareSingle picks the entity's data from an addon TransferEvent, a SchematicRules rule, the
 * CreateEntityDataContract or a generic whitelist, in that order, then rewrites identity,
 * position, rotation and hanging anchor before loading the entity. point, yaw and direction apply
 * the PlacementTransform, and comparable/matches compare saved data while ignoring volatile state.
 * Failures are IllegalArgumentExceptions whose message is a short key.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.DynamicOps;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.VersionBridge;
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

import net.minecraft.class_10255;
import net.minecraft.class_10704;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1530;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1534;
import net.minecraft.class_155;
import net.minecraft.class_1688;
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
import net.minecraft.class_2509;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_5132;
import net.minecraft.class_5135;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8824;
import net.minecraft.class_9334;

/** Serializes entities as portable passenger trees and rewrites coordinates, rotations, UUIDs, anchors, contained items, and item frames. */
public final class SavedEntityData {
    /**
     * 256 * 1024 = 262144; bounded compares each payload's method_47988() against this and fails
     * with entity_memory, checked several times between input and load.
     */
    public static final int MAX_BYTES = 256 * 1024;
    /**
     * Written into the loaded entity's metadata after load, and stripped from incoming addon
     * scopes in prepareSingle so a stored receipt never reaches the new entity's data.
     */
    public static final String RECEIPT = "norlavio:entity_receipt";
    /**
     * Boolean flag read from the wrapper (default false) that makes prepareSingle derive a hanging
     * entity's support block from its stored position instead of its stored blockPos.
     */
    public static final String POSITION_ANCHOR = "norlavio:position_anchor";
    /**
     * Keys removed by comparable before equality checks; both spellings of fall distance are
     * listed so either form is dropped.
     */
    private static final List<String> VOLATILE = List.of("Motion", "Air", "Fire", "FallDistance", "fall_distance", "OnGround", "PortalCooldown", "TicksFrozen");

    private SavedEntityData() {}

    /** Upgrades previous entity data, drops retired fields and rejects oversized payloads. */
    public static class_2487 upgrade(class_2487 source, int version) {
        var data = source.method_10553();
        // Checked before migration so an oversized input is rejected before the Data Fixer runs on
        // it.
        bounded(data);
        int current = class_155.method_16673().comp_4026().comp_4038();
        // Only older data runs through the Data Fixer; current data is never fixed a second time.
        if (version >= 0 && version < current) data = SavedDataMigration.entity(data, version);
        // Runs for every version, including current data that skipped the fixer.
        SavedDataMigration.dropRetiredFields(data);
        // Checked again because migration and cleanup can change the payload size.
        bounded(data);
        return data;
    }

    /** Allows an addon to supply the transferred data for one entity type. */
    public static final class TransferEvent extends Event {
        public final class_1299<?> type;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final class_2487 source;
        /**
         * Stays null unless a listener calls resolve; prepareSingle reads null as "no addon
         * handled this type" and falls through to rules.
         */
        private class_2487 result;
        private TransferEvent(class_1299<?> type, class_2487 source, PlacementTransform transform, boolean copyContents) {
            this.type = type;
            this.source = source.method_10553();
            this.transform = transform;
            this.copyContents = copyContents;
        }
        /**
         * Listeners read the source through this method rather than through the private field.
         */
        public class_2487 source() {
            return source.method_10553();
        }
        /**
         * A null result throws NullPointerException; a later resolve replaces an earlier one, so
         * the last listener to resolve wins.
         */
        public void resolve(class_2487 result) {
            this.result = Objects.requireNonNull(result).method_10553();
        }
    }

    /** Allows an addon to relocate non-vanilla entity state by a block delta. */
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
        /**
         * Same contract as TransferEvent.resolve: null is rejected and the last call wins;
         * relocate treats an unset result as failure.
         */
        public void resolve(class_2487 result) { this.result = Objects.requireNonNull(result).method_10553(); }
    }

    /**
     * Keys relocate treats as needing no change for entities in the minecraft namespace; a single
     * key outside this set sends the entity to a RelocationEvent.
     */
    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set.of("id", "Pos",
            "Motion", "Rotation", "Air", "Fire", "FallDistance", "fall_distance", "OnGround",
            "PortalCooldown", "Invulnerable", "Silent", "NoGravity", "Tags", "CustomName",
            "CustomNameVisible", "Glowing", "HasVisualFire", "TicksFrozen", "Health", "HurtTime",
            "HurtByTimestamp", "DeathTime", "AbsorptionAmount", "FallFlying", "Attributes",
            "attributes", "ActiveEffects", "active_effects", "HandItems", "ArmorItems",
            "HandDropChances", "ArmorDropChances", "equipment", "drop_chances",
            "CanPickUpLoot", "PersistenceRequired", "Pose", "Small", "ShowArms", "NoBasePlate",
            "Marker", "DisabledSlots", "Invisible", "Item", "ItemRotation", "ItemDropChance",
            "Fixed", "Facing", "facing", "TileX", "TileY", "TileZ", "block_pos", "variant", "Type", "HurtDirection", "Damage", "BubbleTime", "DisplayState", "DisplayOffset", "CustomDisplayTile",
            "MinecartFlippedRotation", "TNTFuse", "FlippedRotation", "HasTicked", "fuse",
            "explosion_power", "explosion_speed_factor", "ticks_since_last_hurt_by_mob",
            "last_hurt_by_player_memory_time", "locator_bar_icon", "LeftHanded", "PushX", "PushZ",
            "CanUpdate", "can_update", "current_impulse_context_reset_grace_time", "Items", "Fuel", "Enabled");

    /** Moves a single frozen entity by a block delta, asking addons to handle any state not known to be position-independent. */
    public static class_2487 relocate(class_2487 frozen, class_2338 delta) {
        class_2487 source = EntityGraphs.single(frozen);
        // A zero delta returns the entity unchanged and posts no event, even for addon entities.
        if (delta.equals(class_2338.field_10980)) return source;
        class_1299<?> type = (class_1299<?>) Port26.entityType(source).orElseThrow(() -> invalid("entity_type"));
        class_2960 name = class_7923.field_41177.method_10221(type);
        // Empty compatibility scopes carry no state and do not need an addon.
        HashSet<String> nativeKeys = new HashSet<>(source.method_10541());
        // Tag type 10 is an NBT compound; only a present but empty compound is ignored, any other
        // content still needs an addon.
        for (String key : List.of("NeoForgeData", "ForgeData", "ForgeCaps", "norlavio:entity_data", "neoforge:attachments"))
            if (Nbt.has(source, key, 10) && source.method_68568(key).method_33133()) nativeKeys.remove(key);
        // Brain is ignorable only if memories is its sole key and is absent or an empty compound;
        // for example Brain {memories:{}} is dropped, while Brain {memories:{}, extra:1} keeps the
        // entity on the event path.
        if (Nbt.has(source, "Brain", 10)) {
            class_2487 brain = source.method_68568("Brain");
            if (brain.method_10541().stream().allMatch(key -> key.equals("memories"))
                    && (!brain.method_10545("memories")
                    || (Nbt.has(brain, "memories", 10) && brain.method_68568("memories").method_33133())))
                nativeKeys.remove("Brain");
        }
        // A vanilla type whose keys are all known configuration needs no changes.
        if (name.method_12836().equals("minecraft") && RELOCATION_NATIVE_CONFIG.containsAll(nativeKeys)) return source;
        RelocationEvent event = new RelocationEvent(type, source, delta);
        Events.post(event);
        // With no listener result the move cannot be done, so it fails with a key outside the
        // entity_ pattern.
        if (event.result == null) throw new IllegalArgumentException("printer_relocation");
        bounded(event.result);
        // Relocated data must not introduce links or identity; those belong to the graph and to
        // placement.
        if (event.result.method_10545("Passengers") || event.result.method_10545("UUID")) throw invalid("entity_links");
        // The id is forced back to the original type, so a listener cannot change the entity type.
        event.result.method_10582("id", name.toString());
        return event.result.method_10553();
    }

    public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform, UUID identity, UUID receipt, boolean copyContents) {
        // Overload that keeps mobs; paid equipment rules are off.
        return prepare(level, wrapper, version, transform, identity, receipt, copyContents, true);
    }
    public static class_1297 prepare(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform, UUID identity, UUID receipt, boolean copyContents, boolean includeMobs) {
        return preparePolicy(level, wrapper, version, transform, identity, receipt, copyContents, includeMobs, false);
    }
    /** Prepares a paid placement: no contents and no mobs, but item and equipment contents are accepted. */
    public static class_1297 preparePaid(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform, UUID identity, UUID receipt) {
        return preparePolicy(level, wrapper, version, transform, identity, receipt, false, false, true);
    }
    /**
     * All three public entry points end here; only the flags differ.
     */
    private static class_1297 preparePolicy(class_1937 level, class_2487 wrapper, int version, PlacementTransform transform, UUID identity, UUID receipt, boolean copyContents, boolean includeMobs, boolean paidEquipment) {
        try {
            // Delegates nested vehicles/passengers to graph walker so one policy controls both.
            return EntityGraphs.prepare(level, wrapper, version, transform, identity, receipt, copyContents, includeMobs, paidEquipment);
        } catch (RuntimeException e) {
            // The message is the key given to invalid, or whatever the failing call set, possibly
            // null.
            String key = e.getMessage();
            // Preserve a specific verdict from the nested graph; any other failure becomes one generic diagnostic.
            if (key != null && (key.matches("entity_[a-z_]+") || key.equals("bounds"))) throw e;
            throw new IllegalArgumentException("entity_data", e);
        }
    }

    /**
     * Builds one entity from a wrapper holding nbt, pos and, for hanging entities, blockPos. The
     * data source is chosen first; then UUID, id, position, motion and rotation are set, items and
     * size are checked, hanging anchors are recomputed, and the entity is loaded and checked
     * against the expected type, identity and anchor.
     */
    static class_1297 prepareSingle(class_1937 level, class_2487 wrapper, PlacementTransform transform, UUID identity, UUID receipt, boolean copyContents, boolean includeMobs, boolean paidEquipment) {
        // The wrapper must carry the entity data as a compound.
        if (!Nbt.has(wrapper, "nbt", 10)) throw invalid("entity_data");
        class_2487 data = wrapper.method_68568("nbt").method_10553();
        for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data")) {
            if (!Nbt.has(data, key, 10)) continue;
            var local = data.method_68568(key);
            // Both metadata keys are removed before the emptiness check, so a scope that held only
            // them is discarded below.
            local.method_10551(RECEIPT); local.method_10551("norlavio:paid_operation");
            // A stale SS-only scope is metadata, not addon data. Discard it rather than making
            // a canonical envelope permanently dependent on an SS build.
            if (local.method_33133()) data.method_10551(key);
        }
        class_2960 name = class_2960.method_12829(data.method_68564("id", ""));
        class_1299<?> type = name == null ? null : class_7923.field_41177.method_17966(name).orElse(null);
        // Players can never be placed from a schematic.
        if (type == null || type == VersionBridge.PLAYER) throw invalid("entity_type");
        // Creation may return null for a type that cannot be built, which is reported as
        // entity_type.
        class_1297 entity = Port26.create(type, level);
        if (entity == null) throw invalid("entity_type");
        // Mobs are skipped when the placement excludes them.
        if (!includeMobs && living(entity)) return null;
        TransferEvent event = new TransferEvent(type, data, transform, copyContents);
        Events.post(event);
        // Rules are consulted only when no addon resolved the event; a rule whose data() is null
        // still falls through to the Create contract.
        SchematicRules.EntityRule rule = event.result == null ? SchematicRules.entity(type) : null;
        SchematicRules.Data ruled = rule == null ? null : rule.data();
        // The Create contract is asked only when neither an addon result nor rule data exists; a
        // null answer leads to the generic branch.
        class_2487 create = event.result == null && ruled == null ? CreateEntityDataContract.select(entity, data, transform) : null;
        if (event.result != null) data = event.result.method_10553();
        else if (ruled != null) data = selectByRule(entity, data, ruled, copyContents);
        // The Create contract supplies its own whitelist; use it instead of the generic adapter.
        else if (create != null) data = create;
        else {
            // The generic adapter accepts only classes in a net.minecraft package that are also
            // one of these five kinds, so an addon subclass of any of them is rejected.
            boolean nativeSchema = vanillaClass(entity.getClass()) && (entity instanceof class_1530 || entity instanceof class_1531
                    || entity instanceof class_10255 || entity instanceof class_1688 || entity instanceof class_1308);
            if (!nativeSchema) throw invalid("entity_adapter");
            // Accepted keys start from what a freshly created entity of this type writes, plus the
            // lists below.
            Set<String> known = new HashSet<>(snapshot(entity).method_10541());
            known.addAll(List.of("CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing",
                    "HasVisualFire", "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast", "Item",
                    "ItemRotation", "ItemDropChance", "Items", "Inventory", "LootTable", "LootTableSeed",
                    "norlavio:entity_data", "neoforge:attachments", "Passengers", "Leash",
                    "Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Target",
                    "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ", "Offers"));
            // Also accept loot, body-armor and equipment keys that the snapshot may omit.
            known.addAll(List.of("NoAI", "DeathLootTable", "DeathLootTableSeed", "body_armor_item", "body_armor_drop_chance", "equipment", "drop_chances", "neoforge:spawn_type"));
            // Scope keys are whitelisted only so the emptiness check below can look at them.
            known.addAll(List.of("NeoForgeData", "ForgeData", "norlavio:entity_data"));
            if (!known.containsAll(data.method_10541())) throw invalid("entity_adapter");
            // Addon scopes are opaque. An empty scope is ignored; non-empty state needs its own contract.
            if (nonempty(data, "NeoForgeData") || nonempty(data, "ForgeData") || nonempty(data, "norlavio:entity_data")
                    || nonempty(data, "neoforge:attachments") && !CreateEntityDataContract.defaultAttachments(entity, data))
                throw invalid("entity_adapter");
            // Links to other entities or blocks cannot be carried into a new placement.
            for (String key : List.of("Passengers", "Leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ"))
                if (nonempty(data, key)) throw invalid("entity_links");
            // Brain is accepted only when its memories compound is empty.
            if (data.method_10545("Brain") && !data.method_68568("Brain").method_68568("memories").method_33133())
                throw invalid("entity_links");
            // Trade offers are refused rather than stripped when contents are not copied.
            if (!copyContents && nonempty(data, "Offers")) throw invalid("entity_adapter");
            // Also remove resources embedded in whitelisted generic settings.
            if (!copyContents) for (String key : List.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel", "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed")) data.method_10551(key);
        }
        // Checked again for all three branches, since event, rule or contract data may carry
        // passengers; nesting is handled by EntityGraphs, not here.
        if (nonempty(data, "Passengers")) throw invalid("entity_links");
        // The split UUID keys are removed so only the new UUID key carries identity; id is reset
        // to the resolved type name.
        data.method_10551("UUIDMost"); data.method_10551("UUIDLeast"); Nbt.putUuid(data, "UUID", identity); data.method_10582("id", name.toString());
        // Tag type 6 is a double list; position rejects anything other than three finite values
        // within 30,000,000.
        class_243 local = position(Nbt.list(wrapper, "pos", 6));
        class_243 world = point(local, transform);
        data.method_10566("Pos", vector(world));
        // Motion is zeroed so the placed entity starts at rest.
        data.method_10566("Motion", vector(class_243.field_1353));
        // Mirroring both axes equals a half turn, which yaw already handles; only a single mirror
        // flips the pose left and right.
        if (entity instanceof class_1531 && transform.mirrorX() != transform.mirrorZ()) mirrorStand(data);
        class_2499 rotation = Nbt.list(data, "Rotation", 5);
        float yaw = rotation.isEmpty() ? 0f : rotation.method_68575(0, 0f);
        float pitch = rotation.isEmpty() ? 0f : rotation.method_68575(1, 0f);
        // Yaw and pitch are read first with 0 defaults, then a list of any size other than 0 or 2,
        // or a non-finite angle, is rejected.
        if (!(rotation.isEmpty() || rotation.size() == 2) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) throw invalid("entity_data");
        // Only yaw is transformed; pitch is kept.
        class_2499 angles = new class_2499(); angles.add(class_2494.method_23244(yaw(yaw, transform))); angles.add(class_2494.method_23244(pitch)); data.method_10566("Rotation", angles);
        // Validate every nested inventory before the entity is loaded.
        validateItems(data, level, copyContents || paidEquipment, entity instanceof class_1531);
        bounded(data);
        // Validate the painting variant against the destination registry.
        if (entity instanceof class_1534) class_10704.method_67178(Port26.input(data, level.method_30349()), class_7924.field_41209).orElseThrow(() -> invalid("entity_data"));
        // getOrThrow fails on an unparsable name, and preparePolicy reports that as entity_data.
        if (data.method_10545("CustomName")) class_8824.field_46597.parse(level.method_30349().method_57093(class_2509.field_11560), data.method_10580("CustomName")).getOrThrow();
        class_2338 hangingAnchor = null;
        if (entity instanceof class_1530) {
            // class_1534 uses the lowercase key; the others use "Facing".
            String facing = entity instanceof class_1534 ? "facing" : "Facing";
            int ordinal = data.method_68562(facing, (byte) 0);
            // Type 99 accepts any numeric tag; the allowed index range is 0..3 for class_1534 and
            // 0..5 for the others.
            if (!Nbt.has(data, facing, 99) || ordinal < 0 || ordinal > (entity instanceof class_1534 ? 3 : 5)) throw invalid("entity_data");
            var block = Nbt.list(wrapper, "blockPos", 3);
            // blockPos must be exactly three ints (type 3), otherwise the anchor is rejected.
            if (block.size() != 3) throw invalid("entity_anchor");
            GridPos localAnchor = new GridPos(block.method_68576(0, 0), block.method_68576(1, 0), block.method_68576(2, 0));
            // Normally the stored support block is used; with the position-anchor flag the anchor is
            // derived from the stored position instead.
            class_243 originalOffset = hangingOffset(entity, data);
            if (wrapper.method_68566(POSITION_ANCHOR, false)) {
                // Example: stored pos (3.5, 2.5, 0.03125) with offset (0.5, 0.5, 0.03125) gives
                // anchor (3, 2, 0); any coordinate more than 1e-5 from an integer is rejected.
                class_243 anchor = local.method_1020(originalOffset);
                localAnchor = new GridPos(anchorCoordinate(anchor.field_1352), anchorCoordinate(anchor.field_1351), anchorCoordinate(anchor.field_1350));
            }
            // Rotate/mirror the logical support block first, then derive the source's own centre/offset.
            class_243 desiredCenter = point(new class_243(localAnchor.x(), localAnchor.y(), localAnchor.z()).method_1019(originalOffset), transform);
            class_2350 direction = entity instanceof class_1534 ? class_2350.method_10139(ordinal) : class_2350.method_10143(ordinal);
            // The transformed facing is written back in the same index scheme it was read in.
            class_2350 next = direction(direction, transform);
            data.method_10567(facing, (byte) (entity instanceof class_1534 ? next.method_10161() : next.method_10146()));
            if (entity instanceof class_1533) {
                // Facing and rotation share the same axial rotation/mirror; 8 is the same 45-degree cycle
                // for both faces. UP and DOWN have opposite cycle orientations around the +y axis.
                int roll = data.method_68562("ItemRotation", (byte) 0);
                if (roll < 0 || roll > 7) throw invalid("entity_data");
                // A single mirror reverses the rotation sense; two mirrors cancel out.
                if (transform.mirrorX() != transform.mirrorZ()) roll = -roll;
                if (direction.method_10166() == class_2350.class_2351.field_11052)
                    roll += transform.quarterTurns() * 2 * (direction == class_2350.field_11036 ? 1 : -1);
                data.method_10567("ItemRotation", (byte) Math.floorMod(roll, 8));
            }
            // The offset is measured again with the new facing, since it can differ after
            // rotation, and the anchor must come out on whole blocks.
            class_243 targetAnchor = desiredCenter.method_1020(hangingOffset(entity, data));
            hangingAnchor = new class_2338(anchorCoordinate(targetAnchor.field_1352), anchorCoordinate(targetAnchor.field_1351), anchorCoordinate(targetAnchor.field_1350));
            data.method_10566("Pos", vector(class_243.method_24953(hangingAnchor)));
            // Keep the stored anchor consistent with Pos.
            Port26.putAnchor(data, hangingAnchor.method_10263(), hangingAnchor.method_10264(), hangingAnchor.method_10260());
        }
        bounded(data);
        Port26.load(entity, data);
        // The receipt goes into metadata only after load, so it cannot come from the saved data.
        Nbt.putUuid(EntityMetadata.data(entity), RECEIPT, receipt);
        // A hanging entity must have loaded exactly the computed anchor.
        if (entity instanceof class_1530 hanging && !hanging.method_59940().equals(hangingAnchor)) throw invalid("entity_anchor");
        // Loading must not change the type or replace the assigned identity.
        if (entity.method_5864() != type || !entity.method_5667().equals(identity)) throw invalid("entity_data");
        // The loaded entity must still serialize within the size limit.
        bounded(snapshot(entity));
        return entity;
    }

    /**
     * Whitelist path for types with a SchematicRules entry. It mutates and returns the given
     * compound, throwing entity_adapter for unknown or non-empty unlisted scopes and entity_links
     * for links.
     */
    private static class_2487 selectByRule(class_1297 entity, class_2487 data, SchematicRules.Data rule, boolean copyContents) {
        Set<String> known = new HashSet<>(snapshot(entity).method_10541());
        known.addAll(rule.settings()); known.addAll(rule.contents());
        known.addAll(List.of("CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing", "HasVisualFire", "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast", "Passengers", "norlavio:entity_data"));
        // Link keys a rule declares are allowed as keys, but those in the list below are still
        // rejected when non-empty.
        known.addAll(SchematicRules.links(entity.method_5864()).keySet());
        for (String key : data.method_10541()) if (!known.contains(key)) throw invalid("entity_adapter");
        for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data", "neoforge:attachments"))
            if (nonempty(data, key) && !rule.settings().contains(key) && !rule.contents().contains(key)
                    && (!key.equals("neoforge:attachments") || !CreateEntityDataContract.defaultAttachments(entity, data)))
                throw invalid("entity_adapter");
        // These links are rejected even when the rule lists them.
        for (String key : List.of("Leash", "leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause", "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY", "BoundZ"))
            if (nonempty(data, key)) throw invalid("entity_links");
        if (data.method_10545("Brain") && !data.method_68568("Brain").method_68568("memories").method_33133())
            throw invalid("entity_links");
        if (!copyContents) {
            Set<String> resources = new HashSet<>(rule.contents());
            // Example: a rule with "Fuel" in its settings keeps Fuel, while a rule without it
            // loses Fuel here; everything in the rule's contents is always removed.
            for (String key : List.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel", "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed", "Offers")) if (!rule.settings().contains(key)) resources.add(key);
            resources.forEach(data::method_10551);
        }
        return data;
    }

    /**
     * Matches the package or any sub-package; a package that only starts with the same letters,
     * such as "net.minecraftx", does not match.
     */
    static boolean vanillaClass(Class<?> type) {
        String pkg = type.getPackageName();
        return pkg.equals("net.minecraft") || pkg.startsWith("net.minecraft.");
    }

    /** Loads the data at a zero anchor and reads back the entity's resulting position offset. */
    private static class_243 hangingOffset(class_1297 entity, class_2487 selected) {
        class_2487 probe = selected.method_10553();
        // Both the anchor keys and Pos are set to the zero point, so the loaded position is the
        // pure offset from the anchor.
        Port26.putAnchor(probe, 0, 0, 0);
        probe.method_10566("Pos", vector(class_243.method_24953(class_2338.field_10980)));
        Port26.load(entity, probe);
        return entity.method_19538();
    }

    private static int anchorCoordinate(double value) {
        // Math.rint rounds halves to even, but values that far from an integer already fail the
        // 1e-5 check. Example: 4.000003 gives 4, 4.01 fails with entity_anchor.
        double rounded = Math.rint(value);
        // The finiteness check comes first because NaN would slip past the distance comparison.
        if (!Double.isFinite(value) || Math.abs(value - rounded) > 1.0e-5 || Math.abs(rounded) > 30_000_000) throw invalid("entity_anchor");
        return (int) rounded;
    }

    private static boolean nonempty(class_2487 data, String key) {
        class_2520 tag = data.method_10580(key);
        // Absent keys, empty lists or arrays and empty compounds count as empty; any other tag,
        // including a numeric 0 such as BoundX:0, counts as non-empty.
        return tag != null && !(tag instanceof class_2483 container && container.isEmpty()) && !(tag instanceof class_2487 compound && compound.method_33133());
    }

    /** Mirrors an armor stand's pose left/right and swaps its hand items. */
    private static void mirrorStand(class_2487 data) {
        class_2487 pose = data.method_68568("Pose").method_10553();
        class_2487 mirrored = new class_2487();
        for (String key : pose.method_10541()) {
            // Any unknown pose part fails the whole entity rather than being dropped.
            if (!Set.of("Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg").contains(key)) throw invalid("entity_data");
            var angles = Nbt.list(pose, key, 5);
            if (angles.size() != 3) throw invalid("entity_data");
            var values = new class_2499();
            for (int axis = 0; axis < 3; axis++) {
                float value = angles.method_68575(axis, 0f);
                if (!Float.isFinite(value)) throw invalid("entity_data");
                // Axis 0 is kept and axes 1 and 2 are negated; example: LeftArm [10, 20, 30]
                // becomes RightArm [10, -20, -30].
                values.add(class_2494.method_23244(axis == 0 ? value : -value));
            }
            String part = key.startsWith("Left") ? key.replace("Left", "Right") : key.startsWith("Right") ? key.replace("Right", "Left") : key;
            mirrored.method_10566(part, values);
        }
        // The rebuilt pose is written only if the data had a Pose key.
        if (data.method_10545("Pose")) data.method_10566("Pose", mirrored);
        var hands = Nbt.list(data, "HandItems", 10);
        // Hand items are swapped only in the two-entry list form.
        if (hands.size() == 2) {
            var swapped = new class_2499();
            swapped.add(hands.method_10534(1).method_10707());
            swapped.add(hands.method_10534(0).method_10707());
            data.method_10566("HandItems", swapped);
        }
        class_2487 equipment = (class_2487) data.method_10562("equipment").orElse(null);
        if (equipment != null) {
            // Exchange slots by tag presence; an empty hand has no tag to move.
            class_2520 main = equipment.method_10580("mainhand"), off = equipment.method_10580("offhand");
            equipment.method_10551("mainhand"); equipment.method_10551("offhand");
            if (off != null) equipment.method_10566("mainhand", off);
            if (main != null) equipment.method_10566("offhand", main);
        }
    }

    private static final Set<String> STAND_SLOTS = Set.of("mainhand", "offhand", "feet", "legs", "chest", "head");

    /**
     * Gathers every item compound from single slots, equipment and item lists, then decodes each
     * against the level's registries. Empty compounds count as empty slots and are skipped; bad
     * shapes fail with entity_data, stacks with the field_49646 component with entity_links, and
     * container-like components without contents with entity_item_resources.
     */
    private static void validateItems(class_2487 data, class_1937 level, boolean contents, boolean standSlots) {
        var items = new ArrayList<class_2487>();
        // Collect every item slot first, then decode them all.
        for (String key : List.of("Item", "body_armor_item")) {
            if (!data.method_10545(key)) continue;
            if (!Nbt.has(data, key, 10)) throw invalid("entity_data");
            items.add(data.method_68568(key));
        }
        if (data.method_10545("equipment")) {
            if (!Nbt.has(data, "equipment", 10)) throw invalid("entity_data");
            class_2487 equipment = data.method_68568("equipment");
            for (String slot : equipment.method_10541()) {
                // Each equipment key must parse as a class_1304 slot name; for stands it must also
                // be one of STAND_SLOTS.
                if (class_1304.field_45739.parse(class_2509.field_11560, class_2519.method_23256(slot)).result().isEmpty()
                        || standSlots && !STAND_SLOTS.contains(slot) || !Nbt.has(equipment, slot, 10)) throw invalid("entity_data");
                items.add(equipment.method_68568(slot));
            }
        }
        for (String key : List.of("ArmorItems", "HandItems", "Items", "Inventory")) {
            if (!data.method_10545(key)) continue;
            // Lists must hold compounds unless empty; ArmorItems must have exactly 4 entries and
            // HandItems exactly 2.
            if (!(data.method_10580(key) instanceof class_2499 list) || !list.isEmpty() && Nbt.elementType(list) != 10
                    || key.equals("ArmorItems") && list.size() != 4 || key.equals("HandItems") && list.size() != 2)
                throw invalid("entity_data");
            for (class_2520 item : list) items.add((class_2487) item);
        }
        for (class_2487 item : items) if (!item.method_33133()) {
            // Decode against the destination registries.
            var stack = class_1799.field_24671.parse(level.method_30349().method_57093(class_2509.field_11560), item).getOrThrow();
            // An item that decodes to an empty stack is refused, since a non-empty compound must
            // describe a real item.
            if (stack.method_7960()) throw invalid("entity_data");
            if (stack.method_57826(class_9334.field_49646)) throw invalid("entity_links");
            if (!contents) {
                var components = item.method_68568("components");
                // The raw components compound is inspected, so these resources are refused unless
                // contents are allowed.
                for (String key : List.of("minecraft:container", "minecraft:bundle_contents", "minecraft:block_entity_data", "minecraft:entity_data"))
                    if (components.method_10545(key)) throw invalid("entity_item_resources");
            }
        }
    }

    /** Restores an entity graph from saved data. */
    public static class_1297 restore(class_1937 level, class_2487 data) {
        return EntityGraphs.restore(level, data);
    }

    public static class_2487 snapshot(class_1297 source) {
        // Saves the entity as a passenger; an entity that declines to save is rejected.
        class_2487 nbt = new class_2487();
        // A false return means the entity would not save itself, so there is nothing to place or
        // compare.
        if (!Port26.saveAsPassenger(source, nbt)) throw invalid("entity_data");
        bounded(nbt);
        return nbt;
    }

    /** Removes volatile body state and default attributes so saved data can be compared. */
    public static class_2487 comparable(class_2487 data) {
        class_2487 copy = data.method_10553();
        VOLATILE.forEach(copy::method_10551);
        // Passengers are normalised recursively so nested differences in volatile keys are ignored
        // too.
        if (copy.method_10545("Passengers")) {
            var children = new class_2499();
            for (class_2487 child : EntityGraphs.children(copy)) children.add(comparable(child));
            copy.method_10566("Passengers", children);
        }
        // Attributes equal to the type's defaults are dropped and the rest sorted by id.
        if (Nbt.has(copy, "attributes", 9)) {
            class_1299<?> type = (class_1299<?>) Port26.entityType(copy).orElse(null);
            // Without a known type no defaults exist and every attribute entry is kept.
            class_5132 defaults = type == null ? null : class_5135.method_26873((class_1299) type);
            var sorted = new TreeMap<String, class_2487>();
            for (class_2520 element : Nbt.list(copy, "attributes", 10)) {
                var entry = (class_2487) element;
                class_2960 attributeId = class_2960.method_12829(entry.method_68564("id", ""));
                class_6880.class_6883<class_1320> attribute = attributeId == null ? null : class_7923.field_41190.method_10223(attributeId).orElse(null);
                // An entry is dropped only if it has no keys beyond id, base and modifiers, no
                // modifiers, and a base exactly equal to the default under Double.compare, so -0.0
                // and 0.0 differ.
                boolean redundant = defaults != null && attribute != null && defaults.method_27310(attribute)
                        && entry.method_10541().stream().allMatch(key -> Set.of("id", "base", "modifiers").contains(key))
                        && Nbt.list(entry, "modifiers", 10).isEmpty()
                        && Double.compare(entry.method_68563("base", 0.0), defaults.method_26864(attribute)) == 0;
                // Entries are keyed by id, so list order stops mattering; a repeated id keeps only
                // its last entry.
                if (!redundant) sorted.put(entry.method_68564("id", ""), entry);
            }
            var list = new class_2499(); sorted.values().forEach(list::add); copy.method_10566("attributes", list);
        }
        return copy;
    }

    /**
     * Returns false whenever method_31481() is true, whatever the data.
     */
    public static boolean matches(class_1297 entity, class_2487 expected) { return !entity.method_31481()
        && comparable(snapshot(entity)).equals(comparable(expected)); }

    /** Living entities other than armor stands count as mobs. */
    public static boolean living(class_1297 entity) { return entity instanceof class_1309 && !(entity instanceof class_1531); }

    public static class_243 point(class_243 local, PlacementTransform transform) {
        double x = local.field_1352, z = local.field_1350;
        // Reflecting as 1 - c maps the unit cell onto itself; mirrors apply before rotation.
        // Example: x 0.25 mirrored becomes 0.75.
        if (transform.mirrorX()) x = 1.0 - x;
        if (transform.mirrorZ()) z = 1.0 - z;
        // Each quarter turn maps (x, z) to (1 - z, x); example: (0.25, 0.5) becomes (0.5, 0.25)
        // before the anchor is added. y is only offset.
        for (int turn = 0; turn < transform.quarterTurns(); turn++) { double old = x; x = 1.0 - z; z = old; }
        return new class_243(x + transform.anchor().x(), local.field_1351 + transform.anchor().y(), z + transform.anchor().z());
    }

    public static float yaw(float yaw, PlacementTransform transform) {
        double yawRadians = Math.toRadians(yaw);
        // The yaw becomes a facing vector so it can be mirrored and turned the same way as point.
        double x = -Math.sin(yawRadians), z = Math.cos(yawRadians);
        if (transform.mirrorX()) x = -x;
        if (transform.mirrorZ()) z = -z;
        // Each quarter turn maps (x, z) to (-z, x), the same turn point uses. Example: yaw 0 gives
        // (0, 1), one turn gives (-1, 0), and atan2(1, 0) returns 90 degrees.
        for (int turn = 0; turn < transform.quarterTurns(); turn++) { double old = x; x = -z; z = old; }
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    public static class_2350 direction(class_2350 direction, PlacementTransform transform) {
        // The direction becomes a unit offset, is transformed as a grid vector and is turned back
        // into a direction.
        GridPos moved = transform.applyDirection(new GridPos(direction.method_10148(), direction.method_10164(), direction.method_10165()));
        return Port26.fromDelta(moved.x(), moved.y(), moved.z());
    }

    public static class_243 position(class_2499 list) {
        if (list.size() != 3) throw invalid("entity_data");
        class_243 pos = new class_243(list.method_68574(0, 0), list.method_68574(1, 0), list.method_68574(2, 0));
        if (!Double.isFinite(pos.field_1352) || !Double.isFinite(pos.field_1351) || !Double.isFinite(pos.field_1350)
                || Math.abs(pos.field_1352) > 30_000_000 || Math.abs(pos.field_1350) > 30_000_000 || Math.abs(pos.field_1351) > 30_000_000) throw invalid("bounds");
        return pos;
    }

    public static class_2499 vector(class_243 pos) {
        class_2499 list = new class_2499(); list.add(class_2489.method_23241(pos.field_1352)); list.add(class_2489.method_23241(pos.field_1351)); list.add(class_2489.method_23241(pos.field_1350)); return list;
    }

    /** Rejects entity data above the per-entity size limit. */
    public static void bounded(class_2487 data) {
        if (data.method_47988() > MAX_BYTES) throw invalid("entity_memory");
    }

    /**
     * The message is the only diagnostic; preparePolicy's pattern matching depends on these keys.
     */
    private static IllegalArgumentException invalid(String key) { return new IllegalArgumentException(key); }
}
