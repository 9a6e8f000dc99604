/*
 * Converts saved entity NBT into live entities for placement in a level, and checks that the saved
 * data can be recreated. Placement goes through preparePolicy into EntityGraphs, which is expected
 * to call prepareSingle for each entity. prepareSingle picks the allowed data from one of four
 * sources: an event listener, a SchematicRules rule, CreateEntityDataContract, or the built-in
 * vanilla schema check. It then moves the position, rotation, facing and hanging anchor through a
 * PlacementTransform, validates items, loads the entity and verifies it. relocate, snapshot,
 * comparable and matches support moving saved data and comparing it with live entities. Every
 * failure is an IllegalArgumentException whose message is a short error key.
 */
package com.norlavio.neoforge.schematic;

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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.variant.VariantUtils;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SavedEntityData {
    /**
     * Size limit enforced by bounded on any tag, measured with sizeInBytes: 256 * 1024 = 262144
     * bytes.
     */
    public static final int MAX_BYTES = 256 * 1024;
    /**
     * Key under which prepareSingle stores the receipt UUID in the entity's metadata. Incoming
     * adapter compounds have it stripped so saved data cannot carry one in.
     */
    public static final String RECEIPT = "norlavio:entity_receipt";
    /**
     * Wrapper flag for hanging entities: when true, the anchor is worked out from the saved
     * position minus the entity's offset instead of from the wrapper's blockPos.
     */
    public static final String POSITION_ANCHOR = "norlavio:position_anchor";
    /**
     * Keys that change while an entity simply exists or moves, removed by comparable so they never
     * cause a mismatch. Both the old "FallDistance" and the newer "fall_distance" spellings are
     * listed.
     */
    private static final List<String> VOLATILE = List
            .of("Motion", "Air", "Fire", "FallDistance", "fall_distance", "OnGround", "PortalCooldown", "TicksFrozen");

    private SavedEntityData() {
    }

    /**
     * Posted by prepareSingle so that listeners can supply the exact data to load for an entity
     * type. If nothing calls resolve, result stays null and the rule or contract path is used.
     */
    public static final class TransferEvent extends Event {
        public final EntityType<?> type;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final CompoundTag source;
        private CompoundTag result;

        /**
         * The source is copied, so later edits to the caller's tag do not reach listeners.
         */
        private TransferEvent(EntityType<?> type, CompoundTag source, PlacementTransform transform,
                boolean copyContents) {
            this.type = type;
            this.source = source.copy();
            this.transform = transform;
            this.copyContents = copyContents;
        }

        /**
         * Hands out a fresh copy on each call, so one listener cannot change what the next one
         * sees.
         */
        public CompoundTag source() {
            return this.source.copy();
        }

        /**
         * A null result is rejected immediately. The stored copy is what prepareSingle reads, and
         * a later call overwrites an earlier one.
         */
        public void resolve(CompoundTag result) {
            this.result = Objects.requireNonNull(result).copy();
        }
    }

    /**
     * Posted by relocate for entities whose keys are not all plain vanilla configuration. A
     * listener must resolve it, or relocation fails with "printer_relocation".
     */
    public static final class RelocationEvent extends Event {
        public final EntityType<?> type;
        public final BlockPos delta;
        private final CompoundTag source;
        private CompoundTag result;

        private RelocationEvent(EntityType<?> type, CompoundTag source, BlockPos delta) {
            this.type = type;
            this.source = source.copy();
            this.delta = delta.immutable();
        }

        public CompoundTag source() {
            return this.source.copy();
        }

        public void resolve(CompoundTag result) {
            this.result = Objects.requireNonNull(result).copy();
        }
    }

    /**
     * Vanilla keys that relocate treats as safe to keep unchanged. If a minecraft-namespace entity
     * uses only these keys, no RelocationEvent is posted.
     */
    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set
            .of("id", "Pos", "Motion", "Rotation", "Air", "Fire", "FallDistance", "fall_distance", "OnGround",
                    "PortalCooldown", "Invulnerable", "Silent", "NoGravity", "Tags", "CustomName", "CustomNameVisible",
                    "Glowing", "HasVisualFire", "TicksFrozen", "Health", "HurtTime", "HurtByTimestamp", "DeathTime",
                    "AbsorptionAmount", "FallFlying", "Attributes", "attributes", "ActiveEffects", "active_effects",
                    "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances", "equipment", "drop_chances",
                    "CanPickUpLoot", "PersistenceRequired", "Pose", "Small", "ShowArms", "NoBasePlate", "Marker",
                    "DisabledSlots", "Invisible", "Item", "ItemRotation", "ItemDropChance", "Fixed", "Facing",
                    "facing", "TileX", "TileY", "TileZ", "block_pos", "variant", "Type", "HurtDirection", "Damage",
                    "BubbleTime", "DisplayState", "DisplayOffset", "CustomDisplayTile", "MinecartFlippedRotation",
                    "TNTFuse", "FlippedRotation", "HasTicked", "fuse", "explosion_power", "explosion_speed_factor",
                    "ticks_since_last_hurt_by_mob", "last_hurt_by_player_memory_time", "locator_bar_icon",
                    "LeftHanded", "PushX", "PushZ", "CanUpdate", "can_update", "current_impulse_context_reset_grace_time",
                    "Items", "Fuel", "Enabled");

    /**
     * Reduces the frozen graph to one entity through EntityGraphs.single. A zero delta returns
     * that entity as it is. Data of a vanilla type whose keys are all in RELOCATION_NATIVE_CONFIG
     * is also returned as it is. Anything else needs a RelocationEvent listener.
     */
    public static CompoundTag relocate(CompoundTag frozen, BlockPos delta) {
        CompoundTag source = EntityGraphs.single(frozen);
        if (delta.equals(BlockPos.ZERO)) {
            return source;
        }
        var type = Port26.entityType(source).orElseThrow(() -> invalid("entity_type"));
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Empty adapter compounds add no data of their own, so they are dropped from the key set
        // before the vanilla-only check. A non-empty one keeps its key and forces the event path.
        HashSet<String> nativeKeys = new HashSet<>(source.keySet());
        for (String adapterKey : List.of("NeoForgeData", "ForgeData", "ForgeCaps",
                "norlavio:entity_data", "neoforge:attachments")) {
            if (Nbt.has(source, adapterKey, Tag.TAG_COMPOUND) && source.getCompoundOrEmpty(adapterKey).isEmpty()) {
                nativeKeys.remove(adapterKey);
            }
        }
        // A Brain holding nothing except an absent or empty "memories" compound is treated like an
        // absent Brain. Any other Brain content keeps "Brain" in the set, and "Brain" is not in
        // RELOCATION_NATIVE_CONFIG.
        if (Nbt.has(source, "Brain", Tag.TAG_COMPOUND)) {
            CompoundTag brain = source.getCompoundOrEmpty("Brain");
            if (brain.keySet().stream().allMatch(key -> key.equals("memories"))
                    && (!brain.contains("memories")
                            || (Nbt.has(brain, "memories", Tag.TAG_COMPOUND)
                                    && brain.getCompoundOrEmpty("memories").isEmpty()))) {
                nativeKeys.remove("Brain");
            }
        }
        // Both conditions are needed: a modded type whose keys all happen to look vanilla still
        // goes to a listener.
        if (id.getNamespace().equals("minecraft") && RELOCATION_NATIVE_CONFIG.containsAll(nativeKeys)) {
            return source;
        }
        var event = new RelocationEvent(type, source, delta);
        Events.post(event);
        if (event.result == null) {
            throw new IllegalArgumentException("printer_relocation");
        }
        // The listener's result is size-checked before use, and it may not bring in links to other
        // entities or its own UUID. The id is then forced back to the original type, so a listener
        // cannot change the entity's kind.
        bounded(event.result);
        if (event.result.contains("Passengers") || event.result.contains("UUID")) {
            throw invalid("entity_links");
        }
        event.result.putString("id", id.toString());
        return event.result.copy();
    }

    /**
     * Defaults copyLiving to true, so living mobs are placed unless the caller opts out.
     */
    public static Entity prepare(Level level, CompoundTag wrapper, int schemaVersion, PlacementTransform transform,
                                 UUID identity, UUID receipt, boolean copyContents) {
        return prepare(level, wrapper, schemaVersion, transform, identity, receipt, copyContents, true);
    }

    public static Entity prepare(Level level, CompoundTag wrapper, int schemaVersion, PlacementTransform transform,
                                 UUID identity, UUID receipt, boolean copyContents, boolean copyLiving) {
        return preparePolicy(level, wrapper, schemaVersion, transform, identity, receipt, copyContents, copyLiving, false);
    }

    /**
     * Paid placement never copies container contents or living entities. It does allow item
     * contents in equipment, because validateItems receives copyContents || paidEquipment.
     */
    public static Entity preparePaid(Level level, CompoundTag wrapper, int schemaVersion,
                                     PlacementTransform transform, UUID identity, UUID receipt) {
        return preparePolicy(level, wrapper, schemaVersion, transform, identity, receipt, false, false, true);
    }

    /**
     * Error messages that are already entity_* keys or "bounds" pass through unchanged. Any other
     * runtime error, including one with a null message, becomes "entity_data" with the original
     * attached as its cause. For example, "entity_links" is rethrown as is, but a codec error from
     * getOrThrow is reported as "entity_data".
     */
    private static Entity preparePolicy(Level level, CompoundTag wrapper, int schemaVersion,
                                        PlacementTransform transform, UUID identity, UUID receipt, boolean contents,
                                        boolean living, boolean paidEquipment) {
        try {
            return EntityGraphs.prepare(level, wrapper, schemaVersion, transform, identity, receipt, contents, living,
                    paidEquipment);
        } catch (RuntimeException error) {
            String message = error.getMessage();
            if (message != null && (message.matches("entity_[a-z_]+") || message.equals("bounds"))) {
                throw error;
            }
            throw new IllegalArgumentException("entity_data", error);
        }
    }

    /**
     * Returns null when copyLiving is false and the created entity is living. Otherwise it returns
     * a loaded entity whose UUID is identity and whose metadata carries the receipt. The entity is
     * not added to the level here.
     */
    static Entity prepareSingle(Level level, CompoundTag wrapper, PlacementTransform transform, UUID identity,
            UUID receipt, boolean copyContents, boolean copyLiving, boolean paidEquipment) {
        if (!Nbt.has(wrapper, "nbt", Tag.TAG_COMPOUND)) {
            throw invalid("entity_data");
        }
        // Works on a copy of the saved nbt so the wrapper stays untouched. Receipt and
        // paid-operation markers are stripped from each adapter compound. An adapter compound left
        // empty afterwards is removed, so it does not trip the adapter checks below.
        CompoundTag data = wrapper.getCompoundOrEmpty("nbt").copy();
        for (String adapterKey : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data")) {
            if (Nbt.has(data, adapterKey, Tag.TAG_COMPOUND)) {
                CompoundTag adapter = data.getCompoundOrEmpty(adapterKey);
                adapter.remove(RECEIPT);
                adapter.remove("norlavio:paid_operation");
                if (adapter.isEmpty()) {
                    data.remove(adapterKey);
                }
            }
        }
        // A missing or unparsable id yields a null key and is reported as "entity_type", the same
        // as an unregistered id. Players are never created from saved data.
        Identifier typeKey = Identifier.tryParse(data.getStringOr("id", ""));
        EntityType<?> type = typeKey == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(typeKey).orElse(null);
        if (type == null || type == VersionBridge.PLAYER) {
            throw invalid("entity_type");
        }
        Entity entity = Port26.create(type, level);
        if (entity == null) {
            throw invalid("entity_type");
        }
        // This check runs after creation because living() needs an entity instance to test.
        if (!copyLiving && living(entity)) {
            return null;
        }
        var event = new TransferEvent(type, data, transform, copyContents);
        Events.post(event);
        // Sources are tried in priority order. SchematicRules is only consulted when no listener
        // resolved the event, and CreateEntityDataContract only when neither a listener nor a rule
        // supplied data.
        var rule = event.result == null ? SchematicRules.entity(type) : null;
        var customized = rule == null ? null : rule.data();
        CompoundTag selected = event.result == null && customized == null
                ? CreateEntityDataContract.select(entity, data, transform) : null;
        if (event.result != null) {
            data = event.result.copy();
        } else if (customized != null) {
            data = selectByRule(entity, data, customized, copyContents);
        } else if (selected != null) {
            data = selected;
        } else {
            // Final fallback: only classes from net.minecraft packages of the listed kinds are
            // accepted without an adapter. Everything else needs a listener, a rule or the
            // contract.
            boolean nativeSchema = entity.getClass().getPackageName().startsWith("net.minecraft.")
                    && (entity instanceof HangingEntity
                        || entity instanceof ArmorStand
                        || entity instanceof AbstractBoat
                        || entity instanceof AbstractMinecart
                        || entity instanceof Mob);
            if (!nativeSchema) {
                throw invalid("entity_adapter");
            }
            // The allowed keys are whatever a freshly created entity of this type saves, plus
            // optional vanilla keys that a fresh entity may leave out. Adapter compounds are
            // allowed as keys but must be empty. Attachments must be empty or match the entity's
            // defaults.
            HashSet<String> known = new HashSet<>(snapshot(entity).keySet());
            known.addAll(List.of("CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing",
                    "HasVisualFire", "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast", "Item", "ItemRotation",
                    "ItemDropChance", "Items", "Inventory", "LootTable", "LootTableSeed", "norlavio:entity_data",
                    "neoforge:attachments", "Passengers", "Leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause",
                    "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos", "BoundX", "BoundY",
                    "BoundZ", "Offers"));
            known.addAll(List.of("NoAI", "DeathLootTable", "DeathLootTableSeed", "body_armor_item",
                    "body_armor_drop_chance", "equipment", "drop_chances", "neoforge:spawn_type"));
            known.addAll(List.of("NeoForgeData", "ForgeData", "norlavio:entity_data"));
            if (!known.containsAll(data.keySet())
                    || nonempty(data, "NeoForgeData")
                    || nonempty(data, "ForgeData")
                    || nonempty(data, "norlavio:entity_data")
                    || (nonempty(data, "neoforge:attachments") && !CreateEntityDataContract.defaultAttachments(entity, data))) {
                throw invalid("entity_adapter");
            }
            // References to other entities or to block positions cannot be kept across placement,
            // so any non-empty one is rejected instead of being silently dropped.
            for (String foreignReference : List.of("Passengers", "Leash", "Owner", "OwnerUUID", "AngryAt",
                    "LoveCause", "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos",
                    "BoundX", "BoundY", "BoundZ")) {
                if (nonempty(data, foreignReference)) {
                    throw invalid("entity_links");
                }
            }
            // Stored brain memories may also point at other entities or places, so a non-empty
            // memories compound is rejected.
            if (data.contains("Brain") && !data.getCompoundOrEmpty("Brain").getCompoundOrEmpty("memories").isEmpty()) {
                throw invalid("entity_links");
            }
            // Trade offers cannot be stripped safely, so without content copying they make the
            // entity unplaceable. Inventories, loot and fuel below are simply removed.
            if (!copyContents && nonempty(data, "Offers")) {
                throw invalid("entity_adapter");
            }
            if (!copyContents) {
                for (String resource : List.of("Items", "Inventory", "LootTable", "LootTableSeed",
                        "Fuel", "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed")) {
                    data.remove(resource);
                }
            }
        }
        if (nonempty(data, "Passengers")) {
            throw invalid("entity_links");
        }
        // The saved UUID is replaced with the caller's identity in both the legacy split form and
        // the modern form. The id is rewritten in case a listener or rule changed it.
        data.remove("UUIDMost");
        data.remove("UUIDLeast");
        Nbt.putUuid(data, "UUID", identity);
        data.putString("id", typeKey.toString());
        // Position comes from the wrapper's "pos", not from the nbt, and is mapped through point.
        // Motion is zeroed so the entity does not drift after placement.
        Vec3 local = position(Nbt.list(wrapper, "pos", Tag.TAG_DOUBLE));
        Vec3 world = point(local, transform);
        data.put("Pos", vector(world));
        data.put("Motion", vector(Vec3.ZERO));
        // Mirroring both axes is the same as a 180-degree turn and keeps left and right. Only a
        // single mirror flips handedness, so only then are the stand's pose and hands swapped.
        if (entity instanceof ArmorStand && transform.mirrorX() != transform.mirrorZ()) {
            mirrorStand(data);
        }
        // Rotation must be absent or exactly two finite floats. Absent counts as yaw 0 and pitch
        // 0. Only the yaw is transformed, because pitch does not depend on horizontal orientation.
        ListTag rotation = Nbt.list(data, "Rotation", Tag.TAG_FLOAT);
        float yaw = rotation.isEmpty() ? 0F : rotation.getFloatOr(0, 0F);
        float pitch = rotation.isEmpty() ? 0F : rotation.getFloatOr(1, 0F);
        if ((!rotation.isEmpty() && rotation.size() != 2) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw invalid("entity_data");
        }
        var rotatedYaw = new ListTag();
        rotatedYaw.add(FloatTag.valueOf(yaw(yaw, transform)));
        rotatedYaw.add(FloatTag.valueOf(pitch));
        data.put("Rotation", rotatedYaw);
        // Item contents are allowed either for content copies or for paid equipment. The
        // armor-stand flag limits which equipment slots are accepted.
        validateItems(data, level, copyContents || paidEquipment, entity instanceof ArmorStand);
        bounded(data);
        // Paintings must name a variant that resolves in this level's registries. readVariant
        // returns empty otherwise, which is reported as "entity_data".
        if (entity instanceof Painting) {
            VariantUtils.readVariant(Port26.input(data, level.registryAccess()), Registries.PAINTING_VARIANT)
                    .orElseThrow(() -> invalid("entity_data"));
        }
        // A custom name that does not decode throws here, before the entity is loaded.
        if (data.contains("CustomName")) {
            ComponentSerialization.CODEC.parse(
                    level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                    data.get("CustomName"))
                    .getOrThrow();
        }
        BlockPos anchor = null;
        if (entity instanceof HangingEntity) {
            // Paintings store a 2D facing under "facing" (0 to 3), while other hanging entities
            // store a 3D facing under "Facing" (0 to 5). A missing or non-numeric value is
            // rejected.
            String facingName = entity instanceof Painting ? "facing" : "Facing";
            int directionId = data.getByteOr(facingName, (byte) 0);
            if (!Nbt.has(data, facingName, Tag.TAG_ANY_NUMERIC)
                    || directionId < 0
                    || directionId > (entity instanceof Painting ? 3 : 5)) {
                throw invalid("entity_data");
            }
            // The wrapper's "blockPos" must hold exactly three ints, giving the anchor block in
            // schematic-local space.
            ListTag origin = Nbt.list(wrapper, "blockPos", Tag.TAG_INT);
            if (origin.size() != 3) {
                throw invalid("entity_anchor");
            }
            GridPos localAnchor = new GridPos(origin.getIntOr(0, 0), origin.getIntOr(1, 0), origin.getIntOr(2, 0));
            // The offset is the entity's position relative to its anchor for the original facing.
            // With POSITION_ANCHOR set, it is subtracted from the saved position to recover the
            // anchor, and that result must land on whole numbers.
            Vec3 originalOffset = hangingOffset(entity, data);
            if (wrapper.getBooleanOr(POSITION_ANCHOR, false)) {
                Vec3 oldAnchor = local.subtract(originalOffset);
                localAnchor = new GridPos(anchorCoordinate(oldAnchor.x), anchorCoordinate(oldAnchor.y),
                        anchorCoordinate(oldAnchor.z));
            }
            // The point the entity's centre should reach in the world: the local anchor plus the
            // offset, moved through the transform as one point.
            Vec3 desiredCenter = point(new Vec3(localAnchor.x(), localAnchor.y(), localAnchor.z()).add(originalOffset),
                    transform);
            Direction oldFacing = entity instanceof Painting
                    ? Direction.from2DDataValue(directionId)
                    : Direction.from3DDataValue(directionId);
            // The saved facing is rewritten in the same 2D or 3D encoding it was read from.
            Direction facing = direction(oldFacing, transform);
            data.putByte(facingName, (byte) (entity instanceof Painting ? facing.get2DDataValue() : facing.get3DDataValue()));
            // Item frames store item rotation in eighths of a full turn, 0 to 7. A single mirror
            // reverses the direction. On floor or ceiling frames each quarter turn adds 2, with
            // the sign depending on UP or DOWN. Example: rotation 3, one mirror, a frame facing
            // UP, one turn gives -3 + 2 = -1, and floorMod makes it 7.
            if (entity instanceof ItemFrame) {
                int rotation8 = data.getByteOr("ItemRotation", (byte) 0);
                if (rotation8 < 0 || rotation8 > 7) {
                    throw invalid("entity_data");
                }
                if (transform.mirrorX() != transform.mirrorZ()) {
                    rotation8 = -rotation8;
                }
                if (oldFacing.getAxis() == Direction.Axis.Y) {
                    rotation8 += transform.quarterTurns() * 2 * (oldFacing == Direction.UP ? 1 : -1);
                }
                data.putByte("ItemRotation", (byte) Math.floorMod(rotation8, 8));
            }
            // The offset is measured again with the new facing, because it depends on facing. The
            // anchor is then the desired centre minus that offset, and it must be a whole block
            // position.
            Vec3 targetAnchor = desiredCenter.subtract(hangingOffset(entity, data));
            anchor = new BlockPos(anchorCoordinate(targetAnchor.x), anchorCoordinate(targetAnchor.y),
                    anchorCoordinate(targetAnchor.z));
            // Pos and the stored anchor are set together. The check after load confirms the entity
            // kept exactly this anchor.
            data.put("Pos", vector(Vec3.atCenterOf(anchor)));
            Port26.putAnchor(data, anchor.getX(), anchor.getY(), anchor.getZ());
        }
        bounded(data);
        // This load replaces whatever the hangingOffset probes loaded into the same entity. The
        // receipt is written afterwards, into the entity's metadata rather than into the loaded
        // data.
        Port26.load(entity, data);
        Nbt.putUuid(EntityMetadata.data(entity), RECEIPT, receipt);
        // Loading may adjust a hanging entity's anchor or reject a field. Type, UUID and anchor
        // are checked against what was requested, and the final saved form must still fit
        // MAX_BYTES.
        if (entity instanceof HangingEntity hanging && !hanging.getPos().equals(anchor)) {
            throw invalid("entity_anchor");
        }
        if (entity.getType() != type || !entity.getUUID().equals(identity)) {
            throw invalid("entity_data");
        }
        bounded(snapshot(entity));
        return entity;
    }

    /**
     * Applies a SchematicRules data rule. The allowed keys are the fresh entity's own keys, the
     * rule's settings and contents, common cosmetic keys, and the keys of any link fields the rule
     * declares for this type. The data is changed in place and returned.
     */
    private static CompoundTag selectByRule(Entity entity, CompoundTag data, SchematicRules.Data rule,
            boolean copyContents) {
        HashSet<String> known = new HashSet<>(snapshot(entity).keySet());
        known.addAll(rule.settings());
        known.addAll(rule.contents());
        known.addAll(List.of("CustomName", "CustomNameVisible", "Silent", "NoGravity", "Glowing",
                "HasVisualFire", "TicksFrozen", "Tags", "UUIDMost", "UUIDLeast", "Passengers",
                "norlavio:entity_data"));
        known.addAll(SchematicRules.links(entity.getType()).keySet());
        for (String key : data.keySet()) {
            if (!known.contains(key)) {
                throw invalid("entity_adapter");
            }
        }
        // A non-empty adapter compound is allowed only when the rule names it. Attachments are
        // also allowed when they equal the entity's defaults.
        for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data",
                "neoforge:attachments")) {
            if (nonempty(data, key) && !rule.settings().contains(key) && !rule.contents().contains(key)
                    && (!key.equals("neoforge:attachments")
                            || !CreateEntityDataContract.defaultAttachments(entity, data))) {
                throw invalid("entity_adapter");
            }
        }
        // Link keys may appear through SchematicRules.links, but any non-empty reference value is
        // still rejected. Passengers is not checked here; prepareSingle checks it after selection.
        for (String reference : List.of("Leash", "leash", "Owner", "OwnerUUID", "AngryAt", "LoveCause",
                "Trusted", "Target", "BeamTarget", "WanderTarget", "HivePos", "FlowerPos",
                "BoundX", "BoundY", "BoundZ")) {
            if (nonempty(data, reference)) {
                throw invalid("entity_links");
            }
        }
        if (data.contains("Brain") && !data.getCompoundOrEmpty("Brain").getCompoundOrEmpty("memories").isEmpty()) {
            throw invalid("entity_links");
        }
        // Without content copying, everything in the rule's contents is removed, along with the
        // standard resource keys. A key listed in the rule's settings survives: for example, if
        // settings contain "Items", the items are kept.
        if (!copyContents) {
            HashSet<String> resources = new HashSet<>(rule.contents());
            for (String resource : List.of("Items", "Inventory", "LootTable", "LootTableSeed", "Fuel",
                    "TransferCooldown", "Xp", "xp", "DeathLootTable", "DeathLootTableSeed", "Offers")) {
                if (!rule.settings().contains(resource)) {
                    resources.add(resource);
                }
            }
            resources.forEach(data::remove);
        }
        return data;
    }

    /**
     * Compares whole package segments, so a package such as "net.minecraftx" does not count.
     */
    static boolean vanillaClass(Class<?> type) {
        String pkg = type.getPackageName();
        return pkg.equals("net.minecraft") || pkg.startsWith("net.minecraft.");
    }

    /**
     * Loads a copy of the data into the entity with the anchor at the origin block and Pos at that
     * block's centre, then reads back where the entity put itself. The result is the position
     * relative to the anchor for the facing in the data. This overwrites the entity's state, so
     * the final load must come afterwards.
     */
    private static Vec3 hangingOffset(Entity entity, CompoundTag selected) {
        CompoundTag probe = selected.copy();
        Port26.putAnchor(probe, 0, 0, 0);
        probe.put("Pos", vector(Vec3.atCenterOf(BlockPos.ZERO)));
        Port26.load(entity, probe);
        return entity.position();
    }

    /**
     * Accepts values within 1e-5 of a whole number and no more than 3e7 away from zero. For
     * example, 4.000003 gives 4, while 4.5 or NaN throws "entity_anchor".
     */
    private static int anchorCoordinate(double value) {
        double rounded = Math.rint(value);
        if (!Double.isFinite(value) || Math.abs(value - rounded) > 1.0E-5 || Math.abs(rounded) > 3.0E7) {
            throw invalid("entity_anchor");
        }
        return (int) rounded;
    }

    /**
     * Present and not an empty list, array or compound. Scalar tags always count as non-empty,
     * even when zero.
     */
    private static boolean nonempty(CompoundTag data, String key) {
        Tag tag = data.get(key);
        return tag != null && (!(tag instanceof CollectionTag collection) || !collection.isEmpty())
                && (!(tag instanceof CompoundTag compound) || !compound.isEmpty());
    }

    /**
     * Mirrors an armor stand across one axis. Only the six known pose parts are accepted, each as
     * three finite angles. The X angle is kept, Y and Z are negated, and left and right parts swap
     * names. Held items swap hands in both the legacy list form and the modern equipment form.
     */
    private static void mirrorStand(CompoundTag data) {
        CompoundTag pose = data.getCompoundOrEmpty("Pose").copy();
        CompoundTag mirroredPose = new CompoundTag();
        for (String key : pose.keySet()) {
            if (!Set.of("Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg").contains(key)) {
                throw invalid("entity_data");
            }
            ListTag angles = Nbt.list(pose, key, Tag.TAG_FLOAT);
            if (angles.size() != 3) {
                throw invalid("entity_data");
            }
            ListTag values = new ListTag();
            for (int index = 0; index < 3; ++index) {
                float value = angles.getFloatOr(index, 0F);
                if (!Float.isFinite(value)) {
                    throw invalid("entity_data");
                }
                values.add(FloatTag.valueOf(index == 0 ? value : -value));
            }
            // For example, "LeftArm" becomes "RightArm" with angles [a, -b, -c].
            String name = key.startsWith("Left") ? key.replace("Left", "Right")
                    : key.startsWith("Right") ? key.replace("Right", "Left") : key;
            mirroredPose.put(name, values);
        }
        // Without a saved Pose, none is written, so the stand keeps its default pose.
        if (data.contains("Pose")) {
            data.put("Pose", mirroredPose);
        }
        // Only a list of exactly two hand entries is swapped. Other lengths are left for
        // validateItems to reject.
        ListTag held = Nbt.list(data, "HandItems", Tag.TAG_COMPOUND);
        if (held.size() == 2) {
            var swappedHands = new ListTag();
            swappedHands.add(held.get(1).copy());
            swappedHands.add(held.get(0).copy());
            data.put("HandItems", swappedHands);
        }
        // Missing hand slots stay missing: only the slots that were present are written back under
        // the swapped names.
        CompoundTag equipment = data.getCompound("equipment").orElse(null);
        if (equipment != null) {
            var main = equipment.get("mainhand");
            var offhand = equipment.get("offhand");
            equipment.remove("mainhand");
            equipment.remove("offhand");
            if (offhand != null) {
                equipment.put("mainhand", offhand);
            }
            if (main != null) {
                equipment.put("offhand", main);
            }
        }
    }

    /**
     * Equipment slots accepted on armor stands. Any other valid slot name is rejected for stands.
     */
    private static final Set<String> STAND_SLOTS = Set
            .of("mainhand", "offhand", "feet", "legs", "chest", "head");

    /**
     * Collects every stack compound from single-item keys, the equipment map and item lists, then
     * decodes each one with the level's registries. Empty compounds are skipped as empty slots. A
     * non-empty compound that decodes to an empty stack, or that fails to decode, is an error.
     */
    private static void validateItems(CompoundTag data, Level level, boolean copyContents, boolean armorStand) {
        ArrayList<CompoundTag> stacks = new ArrayList<>();
        for (String key : List.of("Item", "body_armor_item")) {
            if (data.contains(key)) {
                if (!Nbt.has(data, key, Tag.TAG_COMPOUND)) {
                    throw invalid("entity_data");
                }
                stacks.add(data.getCompoundOrEmpty(key));
            }
        }
        if (data.contains("equipment")) {
            if (!Nbt.has(data, "equipment", Tag.TAG_COMPOUND)) {
                throw invalid("entity_data");
            }
            CompoundTag equipment = data.getCompoundOrEmpty("equipment");
            for (String key : equipment.keySet()) {
                if (EquipmentSlot.CODEC.parse(NbtOps.INSTANCE, StringTag.valueOf(key)).result().isEmpty()
                        || (armorStand && !STAND_SLOTS.contains(key))
                        || !Nbt.has(equipment, key, Tag.TAG_COMPOUND)) {
                    throw invalid("entity_data");
                }
                stacks.add(equipment.getCompoundOrEmpty(key));
            }
        }
        // Each list must be a list of compounds, or empty. Legacy ArmorItems must have exactly 4
        // entries and HandItems exactly 2.
        for (String key : List.of("ArmorItems", "HandItems", "Items", "Inventory")) {
            if (!data.contains(key)) {
                continue;
            }
            if (!(data.get(key) instanceof ListTag list)
                    || (!list.isEmpty() && Nbt.elementType(list) != Tag.TAG_COMPOUND)) {
                throw invalid("entity_data");
            }
            if ((key.equals("ArmorItems") && list.size() != 4) || (key.equals("HandItems") && list.size() != 2)) {
                throw invalid("entity_data");
            }
            for (Tag tag : list) {
                stacks.add((CompoundTag) tag);
            }
        }
        for (CompoundTag stackTag : stacks) {
            if (stackTag.isEmpty()) {
                continue;
            }
            ItemStack stack = ItemStack.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                    stackTag).getOrThrow();
            if (stack.isEmpty()) {
                throw invalid("entity_data");
            }
            // Map items refer to map data outside the entity, so they count as a link.
            if (stack.has(DataComponents.MAP_ID)) {
                throw invalid("entity_links");
            }
            // Without content copying, items that would carry containers, bundles or stored block
            // or entity data are rejected rather than stripped. The check reads the raw
            // "components" compound.
            if (!copyContents) {
                var components = stackTag.getCompoundOrEmpty("components");
                for (String resource : List.of("minecraft:container", "minecraft:bundle_contents",
                        "minecraft:block_entity_data", "minecraft:entity_data")) {
                    if (components.contains(resource)) {
                        throw invalid("entity_item_resources");
                    }
                }
            }
        }
    }

    public static Entity restore(Level level, CompoundTag data) {
        return EntityGraphs.restore(level, data);
    }

    /**
     * Saves the entity the way a passenger would be saved. A false result means it would not save,
     * which is reported as "entity_data".
     */
    public static CompoundTag snapshot(Entity entity) {
        CompoundTag nbt = new CompoundTag();
        if (!Port26.saveAsPassenger(entity, nbt)) {
            throw invalid("entity_data");
        }
        bounded(nbt);
        return nbt;
    }

    /**
     * Builds a copy suited to equality checks. Volatile keys are removed, passengers are
     * normalised recursively, and attributes are reduced to those that differ from the type's
     * defaults, sorted by id.
     */
    public static CompoundTag comparable(CompoundTag source) {
        CompoundTag nbt = source.copy();
        VOLATILE.forEach(nbt::remove);
        if (nbt.contains("Passengers")) {
            ListTag passengers = new ListTag();
            for (CompoundTag passenger : EntityGraphs.children(nbt)) {
                passengers.add(comparable(passenger));
            }
            nbt.put("Passengers", passengers);
        }
        // Data without a modern attributes list needs no further normalising.
        if (!Nbt.has(nbt, "attributes", Tag.TAG_LIST)) {
            return nbt;
        }
        var type = Port26.entityType(nbt).orElse(null);
        // An unknown type has no defaults, so every attribute is kept.
        AttributeSupplier defaults = type == null ? null : DefaultAttributes.getSupplier((EntityType) type);
        // The TreeMap orders attributes by id, so lists that differ only in order compare equal.
        // If an id appears twice, the later entry replaces the earlier one.
        var retained = new TreeMap<String, CompoundTag>();
        for (Tag value : Nbt.list(nbt, "attributes", Tag.TAG_COMPOUND)) {
            CompoundTag attribute = (CompoundTag) value;
            var id = Identifier.tryParse(attribute.getStringOr("id", ""));
            var registered = id == null ? null : BuiltInRegistries.ATTRIBUTE.get(id).orElse(null);
            // An attribute is dropped only when it has no extra keys, no modifiers, and a base
            // equal to the type's default. A missing base reads as 0.0.
            boolean vanillaAtDefault = defaults != null && registered != null
                    && defaults.hasAttribute(registered)
                    && attribute.keySet().stream().allMatch(key -> Set.of("id", "base", "modifiers").contains(key))
                    && Nbt.list(attribute, "modifiers", Tag.TAG_COMPOUND).isEmpty()
                    && Double.compare(attribute.getDoubleOr("base", 0.0), defaults.getBaseValue(registered)) == 0;
            if (!vanillaAtDefault) {
                retained.put(attribute.getStringOr("id", ""), attribute);
            }
        }
        ListTag attributes = new ListTag();
        retained.values().forEach(attributes::add);
        nbt.put("attributes", attributes);
        return nbt;
    }

    /**
     * A removed entity never matches. Otherwise both sides go through comparable, so motion, fall
     * state and default attributes are ignored.
     */
    public static boolean matches(Entity entity, CompoundTag expected) {
        return !entity.isRemoved() && comparable(snapshot(entity)).equals(comparable(expected));
    }

    /**
     * Armor stands extend LivingEntity but count as objects here, so copyLiving does not exclude
     * them.
     */
    public static boolean living(Entity entity) {
        return entity instanceof LivingEntity && !(entity instanceof ArmorStand);
    }

    /**
     * Transforms a position inside the schematic. Mirrors reflect across the centre of a unit
     * block using 1 - x. Each quarter turn maps (x, z) to (1 - z, x). The anchor is added last.
     * Example: local (0.25, y, 0.75) with one turn gives (0.25, y, 0.25) plus the anchor.
     */
    public static Vec3 point(Vec3 local, PlacementTransform transform) {
        double x = local.x;
        double z = local.z;
        if (transform.mirrorX()) {
            x = 1.0 - x;
        }
        if (transform.mirrorZ()) {
            z = 1.0 - z;
        }
        for (int index = 0; index < transform.quarterTurns(); ++index) {
            double previous = x;
            x = 1.0 - z;
            z = previous;
        }
        return new Vec3(x + transform.anchor().x(), local.y + transform.anchor().y(), z + transform.anchor().z());
    }

    /**
     * Turns the yaw into a horizontal facing vector (-sin, cos), mirrors and rotates it, then
     * converts it back with atan2. Each turn maps (x, z) to (-z, x), the same turn that point
     * applies. Example: yaw 0 faces (0, 1). One turn gives (-1, 0), and atan2(1, 0) returns 90
     * degrees.
     */
    public static float yaw(float yaw, PlacementTransform transform) {
        double radians = Math.toRadians(yaw);
        double x = -Math.sin(radians);
        double z = Math.cos(radians);
        if (transform.mirrorX()) {
            x = -x;
        }
        if (transform.mirrorZ()) {
            z = -z;
        }
        for (int index = 0; index < transform.quarterTurns(); ++index) {
            double previous = x;
            x = -z;
            z = previous;
        }
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /**
     * Transforms the facing's unit step with the placement transform and maps the resulting step
     * back to a Direction.
     */
    public static Direction direction(Direction direction, PlacementTransform transform) {
        GridPos value = transform.applyDirection(new GridPos(direction.getStepX(), direction.getStepY(), direction.getStepZ()));
        return Port26.fromDelta(value.x(), value.y(), value.z());
    }

    /**
     * Requires exactly three entries, all finite and no more than 3e7 from zero. Out-of-range or
     * non-finite values throw "bounds", while a wrong length throws "entity_data".
     */
    public static Vec3 position(ListTag list) {
        if (list.size() != 3) {
            throw invalid("entity_data");
        }
        Vec3 value = new Vec3(list.getDoubleOr(0, 0.0), list.getDoubleOr(1, 0.0), list.getDoubleOr(2, 0.0));
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)
                || Math.abs(value.x) > 3.0E7 || Math.abs(value.z) > 3.0E7 || Math.abs(value.y) > 3.0E7) {
            throw invalid("bounds");
        }
        return value;
    }

    /**
     * Builds the three-double list format used for Pos and Motion.
     */
    public static ListTag vector(Vec3 value) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(value.x));
        list.add(DoubleTag.valueOf(value.y));
        list.add(DoubleTag.valueOf(value.z));
        return list;
    }

    /**
     * Migration runs only for versions from 0 up to, but not including, the current data version.
     * Negative or current versions skip it, yet retired fields are always dropped. The size is
     * checked both before and after, because migration can grow the data.
     */
    public static CompoundTag upgrade(CompoundTag input, int version) {
        CompoundTag entity = input.copy();
        bounded(entity);
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        if (version >= 0 && version < current) {
            entity = SavedDataMigration.entity(entity, version);
        }
        SavedDataMigration.dropRetiredFields(entity);
        bounded(entity);
        return entity;
    }

    /**
     * Uses the tag's own size estimate, so the limit is not an exact serialized length.
     */
    public static void bounded(CompoundTag nbt) {
        if (nbt.sizeInBytes() > MAX_BYTES) {
            throw invalid("entity_memory");
        }
    }

    /**
     * The message is the error key. preparePolicy relies on the "entity_" prefix to decide which
     * errors reach callers unchanged.
     */
    private static IllegalArgumentException invalid(String key) {
        return new IllegalArgumentException(key);
    }
}
