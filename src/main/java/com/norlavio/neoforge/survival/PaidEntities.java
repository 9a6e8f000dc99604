/*
 * Checks, places and undoes entities that a survival plan pays for. The inspect variants rebuild
 * the planned entity from saved data. They return an empty Check when an equal entity already
 * exists, found by UUID under a printer namespace or by a predecessor's receipt; otherwise they
 * build a costed Check and run validate. apply revalidates with supports, asks an authority
 * callback before and after EntityWorld.spawn, and holds the entity. rollback removes it, and
 * rollback or release let go of it through EntityWorld.release. Failures are PaidWorld.Wait reason
 * codes, including PasteException messages mapped by waitFor.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.server.CreativeRecord;
import com.norlavio.neoforge.server.EntityWorld;
import com.norlavio.neoforge.server.PasteException;
import com.norlavio.platform.EntityMetadata;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.block.state.BlockState;

public final class PaidEntities {
    private PaidEntities() {
    }

    /**
     * Searches half a block around the desired entity for living, unmounted entities whose receipt
     * is one of the predecessors. A match counts only if the anonymised snapshots are equal, so an
     * edited copy is not taken as already placed.
     */
    private static boolean placedBy(ServerLevel level, Entity desired, CompoundTag data, Set<UUID> predecessors) {
        CompoundTag expected = anonymous(data);
        for (Entity found : level.getEntities((Entity) null, desired.getBoundingBox().inflate(0.5),
                e -> e.isAlive() && e.getVehicle() == null && receipt(e) != null && predecessors.contains(receipt(e)))) {
            if (anonymous(SavedEntityData.snapshot(found)).equals(expected)) return true;
        }
        return false;
    }

    private static UUID receipt(Entity entity) {
        CompoundTag data = EntityMetadata.data(entity);
        return Nbt.hasUuid(data, "norlavio:entity_receipt") ? Nbt.uuid(data, "norlavio:entity_receipt") : null;
    }

    // Strips UUIDs and receipt markers so snapshots can be compared by content alone.
    private static CompoundTag anonymous(CompoundTag data) {
        // The metadata is copied before editing, and the node's key is dropped when only the
        // receipt and operation markers were in it. That way an entity whose metadata held just
        // those markers compares equal to one with no metadata.
        CompoundTag n = SavedEntityData.comparable(data);
        for (CompoundTag node : EntityGraphs.nodes(n)) {
            node.remove("UUID");
            CompoundTag meta = node.getCompoundOrEmpty("norlavio:entity_data").copy();
            meta.remove("norlavio:entity_receipt");
            meta.remove("norlavio:paid_operation");
            if (meta.isEmpty()) node.remove("norlavio:entity_data");
            else node.put("norlavio:entity_data", meta);
        }
        return n;
    }


    public static PaidWorld.Check inspect(ServerLevel level, ServerPlayer player, SurvivalPlan plan, int operation, UUID job, boolean supports) {
        return inspect(level, player, plan, operation, job, supports, null);
    }


    public static PaidWorld.Check inspect(ServerLevel level, ServerPlayer player, SurvivalPlan plan, int operation, UUID job, boolean supports, UUID predecessor) {
        // A null predecessor becomes an empty set, which turns off the receipt search in
        // inspectWithAncestors.
        return inspectWithAncestors(level, player, plan, operation, job, supports, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static PaidWorld.Check inspectWithAncestors(ServerLevel level, ServerPlayer player, SurvivalPlan plan, int operation, UUID job, boolean supports, Set<UUID> predecessors) {
        Entity entity = SavedEntityData.restore(level, plan.entityData(operation, job));
        CreativeRecord.Spawn spawn = new CreativeRecord.Spawn(entity.getUUID(), SavedEntityData.snapshot(entity));
        // Under a printer namespace the restored UUID is looked up directly. A live, unmounted
        // entity with equal content means the work is done; any other entity holding that UUID is
        // a conflict.
        if (plan.printerNamespace != null) {
            try {
                EntityWorld.loaded(level, entity);
            } catch (PasteException e) {
                throw waitFor(e);
            }
            Entity existing = level.getEntity(entity.getUUID());
            if (existing != null) {
                if (existing.isAlive() && existing.getVehicle() == null && anonymous(SavedEntityData.snapshot(existing)).equals(anonymous(spawn.data()))) return new PaidWorld.Check(List.of(), List.of());
                throw new PaidWorld.Wait("entity_conflict");
            }
        }
        // An empty Check, with no costs and no spawn, marks the operation as already satisfied by
        // an earlier job's entity.
        if (!predecessors.isEmpty() && placedBy(level, entity, spawn.data(), predecessors)) return new PaidWorld.Check(List.of(), List.of());
        PaidWorld.Check check = new PaidWorld.Check(List.of(), plan.costs(operation), spawn, entity);
        validate(level, player, check, supports);
        return check;
    }

    public static boolean adopted(ServerLevel level, EntityCosts.Entry entry, UUID predecessor) {
        return adoptedWithAncestors(level, entry, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static boolean adoptedWithAncestors(ServerLevel level, EntityCosts.Entry entry, Set<UUID> predecessors) {
        if (predecessors.isEmpty()) return false;
        // Random UUIDs keep the restored copy from clashing with any real entity, so only content
        // and receipts decide adoption.
        Entity entity = SavedEntityData.restore(level, EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0));
        return placedBy(level, entity, SavedEntityData.snapshot(entity), predecessors);
    }

    /**
     * Checks that a single cost entry could be placed, without the supports test. It signals
     * failure only by throwing Wait.
     */
    public static void inspect(ServerLevel level, ServerPlayer player, EntityCosts.Entry entry) {
        Entity entity = SavedEntityData.restore(level, EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0));
        CreativeRecord.Spawn spawn = new CreativeRecord.Spawn(entity.getUUID(), SavedEntityData.snapshot(entity));
        validate(level, player, new PaidWorld.Check(List.of(), entry.costs(), spawn, entity), false);
    }


    public static void validate(ServerLevel level, ServerPlayer player, PaidWorld.Check check, boolean supports) {
        for (Entity member : EntityGraphs.members(check.entity())) if (SavedEntityData.living(member)) throw new PaidWorld.Wait("entity_data");
        try {
            EntityWorld.permission(player, check.entity(), false);
        } catch (PasteException e) {
            throw waitFor(e);
        }
        // The restored entity must still match the snapshot taken when the Check was built.
        if (!SavedEntityData.matches(check.entity(), check.spawn().data())) throw new PaidWorld.Wait("entity_conflict");
        for (Entity member : EntityGraphs.members(check.entity())) {
            if (level.getEntity(member.getUUID()) != null) throw new PaidWorld.Wait("entity_conflict");
            // Deflating by 1e-7 ignores entities that only touch the box edge. Dropped items,
            // experience orbs and dead entities never count as obstructions.
            if (!level.noCollision(member) || !level.getEntities(member, member.getBoundingBox().deflate(1.0e-7),
                    e -> !(e instanceof ItemEntity) && !(e instanceof ExperienceOrb) && e.isAlive()).isEmpty())
                throw new PaidWorld.Wait("entity_obstruction");
        }
        // Hanging entities need survives(), and minecarts need rails in or under their block.
        // Other gravity-bound entities need a collision shape or fluid just below their feet; for
        // example, minY 64.0 probes y 63.99, which is block 63. No-gravity entities are not
        // checked.
        if (supports) {
            Entity entity = check.entity();
            BlockPos pos = entity.blockPosition();
            if (entity instanceof HangingEntity hanging) {
                if (!hanging.survives()) throw new PaidWorld.Wait("supports");
            } else if (entity instanceof AbstractMinecart) {
                if (!level.getBlockState(pos).is(BlockTags.RAILS) && !level.getBlockState(pos.below()).is(BlockTags.RAILS)) throw new PaidWorld.Wait("supports");
            } else if (!entity.isNoGravity()) {
                BlockPos below = BlockPos.containing(entity.getX(), entity.getBoundingBox().minY - 0.01, entity.getZ());
                BlockState state = level.getBlockState(below);
                if (state.getCollisionShape(level, below).isEmpty() && state.getFluidState().isEmpty()) throw new PaidWorld.Wait("supports");
            }
        }
    }

    /**
     * A lighter recheck than validate, without permission, collision or support tests.
     */
    public static void unchanged(ServerLevel level, PaidWorld.Check check) {
        try {
            EntityWorld.loaded(level, check.entity());
        } catch (PasteException e) {
            throw waitFor(e);
        }
        if (!SavedEntityData.matches(check.entity(), check.spawn().data())) throw new PaidWorld.Wait("entity_conflict");
        for (Entity member : EntityGraphs.members(check.entity())) if (level.getEntity(member.getUUID()) != null) throw new PaidWorld.Wait("entity_conflict");
    }

    public static void apply(ServerLevel level, ServerPlayer player, PaidWorld.Check check) {
        apply(level, player, check, () -> true);
    }

    public static void apply(ServerLevel level, ServerPlayer player, PaidWorld.Check check, BooleanSupplier authority) {
        // Supports are always enforced here, whatever the inspect call used.
        validate(level, player, check, true);
        if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer");
        EntityWorld.hold(check.entity());
        try {
            EntityWorld.spawn(level, check.entity());
            // The world must hand back this exact instance; anything else means another entity
            // took the slot.
            if (EntityWorld.existing(level, check.spawn()) != check.entity()) throw new PaidWorld.Wait("entity_conflict");
            if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer");
        } catch (PasteException e) {
            throw waitFor(e);
        }
    }

    /**
     * Returns true only when the entity is confirmed gone: it was absent and knownAbsent agrees,
     * or it was removed just now. Any runtime exception gives false. The finally block releases
     * the hold on every path.
     */
    public static boolean rollback(ServerLevel level, PaidWorld.Check check) {
        try {
            EntityWorld.loaded(level, check.entity());
            Entity actual = level.getEntity(check.spawn().id());
            if (actual == null) return EntityWorld.knownAbsent(level, check.entity(), check.spawn().data());
            // Removal is refused for a different instance, a passenger, or data changed since
            // spawn.
            if (actual != check.entity() || actual.isPassenger() || !SavedEntityData.matches(actual, check.spawn().data())) return false;
            EntityWorld.remove(level, actual);
            return level.getEntity(check.spawn().id()) == null;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            release(check);
        }
    }

    public static void release(PaidWorld.Check check) {
        if (check != null && check.entity() != null) EntityWorld.release(check.entity());
    }

    private static PaidWorld.Wait waitFor(PasteException e) {
        // For example, "norlavio.paste.entity_support" becomes "supports", while
        // "norlavio.paste.entity_conflict" becomes "entity_conflict".
        String reason = e.getMessage().replace("norlavio.paste.", "");
        return new PaidWorld.Wait(reason.equals("entity_support") ? "supports" : reason);
    }
}
