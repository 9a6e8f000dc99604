/*
 * Checks, performs and undoes the placement of entities that a survival plan or cost entry pays
 * for. The inspect methods rebuild the entity from saved data, return an empty Check when an equal
 * entity is already there, and otherwise validate it. unchanged re-verifies a Check, apply spawns
 * its held entity, and rollback removes the entity and releases the hold. Failures are thrown as
 * PaidWorld.Wait reasons, with PasteException messages translated by waitFor.
 */
package com.norlavio.neoforge.survival;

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

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1530;
import net.minecraft.class_1542;
import net.minecraft.class_1688;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;

public final class PaidEntities {
    private PaidEntities() {}

    /**
     * Scans the desired entity's box grown by 0.5 for live entities riding nothing whose receipt
     * is one of the predecessor ids, and reports true as soon as one has the same anonymized
     * content, meaning an earlier job already placed it.
     */
    private static boolean placedBy(class_3218 level, class_1297 desired, class_2487 data, Set<UUID> predecessors) {
        class_2487 expected = anonymous(data);
        for (var found : level.method_8333(null, desired.method_5829().method_1014(.5),
                e -> e.method_5805() && e.method_5854() == null
                        && receipt(e) != null && predecessors.contains(receipt(e)))) {
            if (anonymous(SavedEntityData.snapshot(found)).equals(expected)) return true;
        }
        return false;
    }

    /**
     * Returns null when no receipt is stored, which also keeps that entity out of placedBy's
     * matches.
     */
    private static UUID receipt(class_1297 entity) {
        var data = EntityMetadata.data(entity);
        return data.method_25928("norlavio:entity_receipt")
                ? data.method_25926("norlavio:entity_receipt") : null;
    }

    // Strips ids and receipt data so entities can be compared by content alone.
    private static class_2487 anonymous(class_2487 data) {
        class_2487 comparable = SavedEntityData.comparable(data);
        // Every node of the entity graph is stripped, not only the root, so passengers compare by
        // content too.
        for (class_2487 node : EntityGraphs.nodes(comparable)) {
            node.method_10551("UUID");
            // Edits a copy of the entity-data compound, then writes it back or drops the key when
            // only receipt and operation markers were in it, so an empty leftover never makes two
            // otherwise equal entities differ.
            class_2487 meta = node.method_10562("norlavio:entity_data").method_10553();
            meta.method_10551("norlavio:entity_receipt");
            meta.method_10551("norlavio:paid_operation");
            if (meta.method_33133()) node.method_10551("norlavio:entity_data");
            else node.method_10566("norlavio:entity_data", meta);
        }
        return comparable;
    }

    public static PaidWorld.Check inspect(class_3218 level, class_3222 player,
            SurvivalPlan plan, int operation, UUID job, boolean supports) {
        return inspect(level, player, plan, operation, job, supports, null);
    }

    public static PaidWorld.Check inspect(class_3218 level, class_3222 player,
            SurvivalPlan plan, int operation, UUID job, boolean supports, UUID predecessor) {
        // A null predecessor becomes an empty set, which turns off the already-placed search
        // below.
        return inspectWithAncestors(level, player, plan, operation, job, supports,
                predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static PaidWorld.Check inspectWithAncestors(class_3218 level, class_3222 player,
            SurvivalPlan plan, int operation, UUID job, boolean supports, Set<UUID> predecessors) {
        class_1297 entity = SavedEntityData.restore(level, plan.entityData(operation, job));
        // The Spawn keeps the restored entity's id and a snapshot taken before any checks; later
        // matches calls compare against this snapshot.
        CreativeRecord.Spawn spawn = new CreativeRecord.Spawn(entity.method_5667(),
                SavedEntityData.snapshot(entity));
        // With a printer namespace the chunk must be loaded and the restored UUID is looked up: a
        // live entity riding nothing with equal content counts as already done and yields an empty
        // Check, while any other holder of that UUID is a conflict.
        if (plan.printerNamespace != null) {
            try {
                EntityWorld.loaded(level, entity);
            } catch (PasteException cause) {
                throw waitFor(cause);
            }
            class_1297 existing = level.method_14190(entity.method_5667());
            if (existing != null) {
                if (existing.method_5805() && existing.method_5854() == null
                        && anonymous(SavedEntityData.snapshot(existing)).equals(anonymous(spawn.data())))
                    return new PaidWorld.Check(List.of(), List.of());
                throw new PaidWorld.Wait("entity_conflict");
            }
        }
        // Only after those checks is a matching entity from a predecessor job accepted as already
        // placed, again with nothing to pay.
        if (!predecessors.isEmpty() && placedBy(level, entity, spawn.data(), predecessors))
            return new PaidWorld.Check(List.of(), List.of());
        PaidWorld.Check check = new PaidWorld.Check(List.of(), plan.costs(operation), spawn, entity);
        // validate throws rather than returning a flag, so a non-empty Check returned here has
        // passed it with the given supports setting.
        validate(level, player, check, supports);
        return check;
    }

    public static boolean adopted(class_3218 level, EntityCosts.Entry entry, UUID predecessor) {
        return adoptedWithAncestors(level, entry, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static boolean adoptedWithAncestors(class_3218 level, EntityCosts.Entry entry, Set<UUID> predecessors) {
        if (predecessors.isEmpty()) return false;
        class_1297 entity = SavedEntityData.restore(level,
                EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0));
        return placedBy(level, entity, SavedEntityData.snapshot(entity), predecessors);
    }

    /**
     * Throws a Wait when the entry's entity could not be placed now, skipping support checks; the
     * Check built here is discarded.
     */
    public static void inspect(class_3218 level, class_3222 player, EntityCosts.Entry entry) {
        class_2487 identified = EntityGraphs.identify(entry.data(), UUID.randomUUID(), UUID.randomUUID(), 0);
        class_1297 entity = SavedEntityData.restore(level, identified);
        CreativeRecord.Spawn spawn = new CreativeRecord.Spawn(entity.method_5667(),
                SavedEntityData.snapshot(entity));
        validate(level, player, new PaidWorld.Check(List.of(), entry.costs(), spawn, entity), false);
    }

    public static void validate(class_3218 level, class_3222 player,
            PaidWorld.Check check, boolean supports) {
        // A living member rejects the whole graph with entity_data before permission, content or
        // space is checked.
        for (class_1297 member : EntityGraphs.members(check.entity()))
            if (SavedEntityData.living(member)) throw new PaidWorld.Wait("entity_data");
        try {
            EntityWorld.permission(player, check.entity(), false);
        } catch (PasteException cause) { throw waitFor(cause); }
        if (!SavedEntityData.matches(check.entity(), check.spawn().data()))
            throw new PaidWorld.Wait("entity_conflict");
        for (class_1297 member : EntityGraphs.members(check.entity())) {
            if (level.method_14190(member.method_5667()) != null)
                throw new PaidWorld.Wait("entity_conflict");
            // Overlap is tested against the member's box shrunk by 1e-7, so neighbours that only
            // touch faces do not block; dead entities and those of types class_1542 and class_1303
            // never block.
            if (!level.method_17892(member) || !level.method_8333(member, member.method_5829()
                    .method_1011(.0000001), e -> !(e instanceof class_1542)
                    && !(e instanceof class_1303) && e.method_5805()).isEmpty())
                throw new PaidWorld.Wait("entity_obstruction");
        }
        // Support checks look only at the root entity, not at other graph members.
        if (supports) {
            class_1297 entity = check.entity();
            class_2338 pos = entity.method_24515();
            if (entity instanceof class_1530 hanging) {
                if (!hanging.method_6888()) throw new PaidWorld.Wait("supports");
            } else if (entity instanceof class_1688) {
                if (!level.method_8320(pos).method_26164(class_3481.field_15463)
                        && !level.method_8320(pos.method_10074()).method_26164(class_3481.field_15463))
                    throw new PaidWorld.Wait("supports");
            } else if (!entity.method_5740()) {
                // Probes 0.01 below the bottom of the bounding box, so an entity whose box starts
                // at y 64.0 tests the block at y 63; it fails only when that block has neither a
                // collision shape nor fluid.
                class_2338 below = class_2338.method_49637(entity.method_23317(),
                        entity.method_5829().field_1322 - .01, entity.method_23321());
                class_2680 state = level.method_8320(below);
                if (state.method_26220(level, below).method_1110()
                        && state.method_26227().method_15769())
                    throw new PaidWorld.Wait("supports");
            }
        }
    }

    public static void unchanged(class_3218 level, PaidWorld.Check check) {
        try {
            EntityWorld.loaded(level, check.entity());
        } catch (PasteException cause) { throw waitFor(cause); }
        // The entity must still match the snapshot from inspection, and no member's UUID may be in
        // use yet.
        if (!SavedEntityData.matches(check.entity(), check.spawn().data()))
            throw new PaidWorld.Wait("entity_conflict");
        for (class_1297 member : EntityGraphs.members(check.entity()))
            if (level.method_14190(member.method_5667()) != null)
                throw new PaidWorld.Wait("entity_conflict");
    }

    public static void apply(class_3218 level, class_3222 player, PaidWorld.Check check) {
        apply(level, player, check, () -> true);
    }

    public static void apply(class_3218 level, class_3222 player,
            PaidWorld.Check check, BooleanSupplier authority) {
        // Validation runs again with supports on, since the world may have changed after the Check
        // was made.
        validate(level, player, check, true);
        // authority is asked before spawning and again after; a loss during spawning still ends in
        // a Wait, but apply does not remove the spawned entity itself.
        if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer");
        // apply never releases this hold, even on failure; release or rollback frees it.
        EntityWorld.hold(check.entity());
        try {
            EntityWorld.spawn(level, check.entity());
            // The entity found for the spawn record must be this very instance; anything else is a
            // conflict.
            if (EntityWorld.existing(level, check.spawn()) != check.entity())
                throw new PaidWorld.Wait("entity_conflict");
            if (!authority.getAsBoolean()) throw new PaidWorld.Wait("printer");
        } catch (PasteException cause) { throw waitFor(cause); }
    }

    // Returns true only when the spawned entity is known to be gone afterwards.
    public static boolean rollback(class_3218 level, PaidWorld.Check check) {
        try {
            // Any runtime exception, including one from loaded, gives false, and finally releases
            // the hold on every path.
            EntityWorld.loaded(level, check.entity());
            class_1297 actual = level.method_14190(check.spawn().id());
            // When nothing has the id, knownAbsent decides rather than assuming the entity is
            // gone.
            if (actual == null) return EntityWorld.knownAbsent(
                    level, check.entity(), check.spawn().data());
            // A different instance, one for which method_5765 is true, or changed content is left
            // in place and reported as not gone.
            if (actual != check.entity() || actual.method_5765()
                    || !SavedEntityData.matches(actual, check.spawn().data())) return false;
            EntityWorld.remove(level, actual);
            // Success is confirmed by looking the id up again after removal.
            return level.method_14190(check.spawn().id()) == null;
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            release(check);
        }
    }

    public static void release(PaidWorld.Check check) {
        // Accepts a null check or a check without an entity and then does nothing.
        if (check != null && check.entity() != null) EntityWorld.release(check.entity());
    }

    private static PaidWorld.Wait waitFor(PasteException cause) {
        // For example, norlavio.paste.entity_support becomes supports, while
        // norlavio.paste.entity_conflict becomes entity_conflict.
        String reason = cause.getMessage().replace("norlavio.paste.", "");
        return new PaidWorld.Wait(reason.equals("entity_support") ? "supports" : reason);
    }
}
