/*
 * Checks every entity change that a creative paste or undo makes. Each check expands an entity
 * into its EntityGraphs member list and tests each member, throwing PasteException with a short
 * reason code at the first failure. spawn and remove test all members before they change the
 * level, then act on each member in turn. existing looks up an entity that was spawned earlier and
 * confirms it still matches its saved data. HELD and HELD_GROUPS are shared static state: hold
 * records a group, held tests membership by instance, release drops the group, and knownAbsent
 * reuses a held group.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.platform.EntityMetadata;
import com.norlavio.platform.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1530;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7265;

/** Level-authoritative tracked-entity policy for creative paste and undo. */
public final class EntityWorld {
    /**
     * Membership goes by instance, not equals, so two distinct entities that compare equal are
     * tracked apart; each add, remove or contains call goes through a synchronized map.
     */
    private static final Set<class_1297> HELD =
            Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
    /**
     * Keyed by the exact instance passed to hold and valued with the member list EntityGraphs
     * returned at that moment.
     */
    private static final Map<class_1297, List<class_1297>> HELD_GROUPS = new IdentityHashMap<>();

    private EntityWorld() {
    }

    /**
     * The group is recorded under the entity itself, so release must later get that same instance,
     * not another member of the graph.
     */
    public static void hold(class_1297 entity) {
        List<class_1297> members = EntityGraphs.members(entity);
        HELD_GROUPS.put(entity, members);
        HELD.addAll(members);
    }

    /**
     * Clears exactly the members recorded by hold; for an entity that was never held, only that
     * one instance is removed from HELD.
     */
    public static void release(class_1297 entity) {
        List<class_1297> members = HELD_GROUPS.remove(entity);
        if (members != null) {
            HELD.removeAll(members);
        } else {
            HELD.remove(entity);
        }
    }

    public static boolean held(class_1297 entity) {
        return HELD.contains(entity);
    }

    /**
     * Returns true only when the attempt left nothing behind: no UUID from the expected saved
     * graph resolves in the level, the attempt's graph has the same size, each member i carries
     * node i's UUID, and EntityMetadata.added flags none of them. Any mismatch returns false
     * rather than throwing.
     */
    public static boolean knownAbsent(class_3218 level, class_1297 attempt, class_2487 expected) {
        List<class_2487> nodes = EntityGraphs.nodes(expected);
        for (class_2487 n : nodes) {
            if (level.method_14190(n.method_25926("UUID")) != null) {
                return false;
            }
        }
        // A held attempt uses the group captured by hold; otherwise its graph is computed again
        // from the attempt as it is now.
        List<class_1297> members = HELD_GROUPS.get(attempt);
        if (members == null) {
            members = EntityGraphs.members(attempt);
        }
        if (members.size() != nodes.size()) {
            return false;
        }
        // The comparison is by position in the list, so it relies on EntityGraphs.members and
        // EntityGraphs.nodes listing one graph in the same order.
        for (int i = 0; i < members.size(); i++) {
            if (!members.get(i).method_5667().equals(nodes.get(i).method_25926("UUID"))
                    || EntityMetadata.added(members.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every member of the graph gets the area check, so a single member outside loaded chunks
     * fails the whole graph.
     */
    public static void loaded(class_3218 level, class_1297 entity) {
        for (class_1297 member : EntityGraphs.members(entity)) {
            loadedSingle(level, member);
        }
    }

    /**
     * Grows the box by 1.0 and rejects it as entity_bounds when method_995 is not finite or any of
     * the three extents checked exceeds 66, which also bounds the column loop below. Each 16-wide
     * column the box overlaps must pass method_37116, and CreativePaster.requireLoaded runs at the
     * low and high Y of each column's first covered position, then at the high corner.
     */
    private static void loadedSingle(class_3218 level, class_1297 entity) {
        class_238 box = entity.method_5829().method_1014(1.0D);
        if (!Double.isFinite(box.method_995()) || box.method_17939() > 66.0D
                || box.method_17940() > 66.0D || box.method_17941() > 66.0D) {
            throw new PasteException("entity_bounds");
        }
        class_2338 low = class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321);
        class_2338 high = class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324);
        // The arithmetic shift floors toward negative infinity, so coordinates -1 and 17 land in
        // columns -1 and 1, and a box spanning them walks columns -1, 0 and 1.
        for (int x = low.method_10263() >> 4; x <= high.method_10263() >> 4; x++) {
            for (int z = low.method_10260() >> 4; z <= high.method_10260() >> 4; z++) {
                if (!level.method_37116(class_1923.method_8331(x, z))) {
                    throw new PasteException("chunks");
                }
                // Probes the first covered coordinate in this column: with a low x of 20, column 1
                // starts at 16 so px is 20, while column 2 starts at 32 so px is 32.
                int px = Math.max(low.method_10263(), x << 4), pz = Math.max(low.method_10260(), z << 4);
                CreativePaster.requireLoaded(level, new class_2338(px, low.method_10264(), pz));
                CreativePaster.requireLoaded(level, new class_2338(px, high.method_10264(), pz));
            }
        }
        CreativePaster.requireLoaded(level, high);
    }

    /**
     * Tests every member of the graph with the same player and removing flag; the first member
     * that fails ends the loop by throwing.
     */
    public static void permission(class_3222 player, class_1297 entity, boolean removing) {
        for (class_1297 member : EntityGraphs.members(entity)) {
            permissionSingle(player, member, removing);
        }
    }

    private static void permissionSingle(class_3222 player, class_1297 entity, boolean removing) {
        // Checked first, because every step after it needs the level typed as class_3218 and tied
        // to the player's field_13995.
        if (!(entity.method_37908() instanceof class_3218 level)
                || level.method_8503() != player.field_13995) {
            throw new PasteException("dimension");
        }
        // Runs the area check over this member's whole graph before any check per position, so the
        // positions below lie in checked chunks.
        loaded(level, entity);
        class_238 box = entity.method_5829().method_1014(0.01D);
        // Counts whole positions per axis after flooring both ends: a span from 0.5 to 2.3 floors
        // to 0 and 2, giving 3. The product is built in long and capped at 8192, so the loop below
        // visits at most that many positions.
        long volume = (long) (Math.floor(box.field_1320) - Math.floor(box.field_1323) + 1.0D)
                * (long) (Math.floor(box.field_1325) - Math.floor(box.field_1322) + 1.0D)
                * (long) (Math.floor(box.field_1324) - Math.floor(box.field_1321) + 1.0D);
        if (volume > 8192L) {
            throw new PasteException("entity_bounds");
        }
        for (class_2338 p : class_2338.method_10097(class_2338.method_49637(
                box.field_1323, box.field_1322, box.field_1321), class_2338.method_49637(
                box.field_1320, box.field_1325, box.field_1324))) {
            // A single position refused by method_8505 denies the whole entity.
            if (!level.method_8505(player, p)) {
                throw new PasteException("denied");
            }
        }
        if (entity.method_5833() && !player.method_7338()) {
            throw new PasteException("denied");
        }
        // Posted only after the other checks pass; a cancel from any listener denies the entity.
        if (Events.post(new SchematicEntityEvent(player, entity, removing)).isCanceled()) {
            throw new PasteException("denied");
        }
    }

    /**
     * Rebuilds the saved entity only to check that its recorded area is loaded. The live entity
     * for spawn.id() must then exist, fail method_5765 and still match spawn.data(), and each
     * member of its graph must be the very instance the level returns for that UUID. The found
     * entity's own area is checked last, since it may stand elsewhere than the saved copy.
     */
    public static class_1297 existing(class_3218 level, CreativeRecord.Spawn spawn) {
        class_1297 expected = SavedEntityData.restore(level, spawn.data());
        loaded(level, expected);
        class_1297 found = level.method_14190(spawn.id());
        if (found == null || found.method_5765() || !SavedEntityData.matches(found, spawn.data())) {
            throw new PasteException("entity_conflict");
        }
        for (class_1297 member : EntityGraphs.members(found)) {
            if (level.method_14190(member.method_5667()) != member) {
                throw new PasteException("entity_conflict");
            }
        }
        loaded(level, found);
        return found;
    }

    /**
     * Tests all members before adding any: no member's UUID may already resolve, and each must
     * pass its support test, method_6888 for class_1530 and method_17892 for the others. Members
     * are then added in list order.
     */
    public static void spawn(class_3218 level, class_1297 entity) {
        loaded(level, entity);
        List<class_1297> members = EntityGraphs.members(entity);
        for (class_1297 member : members) {
            if (level.method_14190(member.method_5667()) != null) {
                throw new PasteException("entity_conflict");
            }
            if (member instanceof class_1530 hanging
                    ? !hanging.method_6888()
                    : !level.method_17892(member)) {
                throw new PasteException("entity_support");
            }
        }
        for (class_1297 member : members) {
            spawnSingle(level, member);
        }
    }

    private static void spawnSingle(class_3218 level, class_1297 entity) {
        // The area and UUID checks run again per member because earlier members of the same graph
        // have joined the level since the first pass.
        loadedSingle(level, entity);
        if (level.method_14190(entity.method_5667()) != null) {
            throw new PasteException("entity_conflict");
        }
        // The UUID is captured before method_8649 so that a change made during that call is
        // caught; that case is logged and reported as entity_conflict.
        UUID identity = entity.method_5667();
        boolean added = level.method_8649(entity);
        if (!identity.equals(entity.method_5667())) {
            NorlaVio.LOGGER.error("Entity identity changed during "
                    + "schematic join: {} -> {}. History retained for recovery.",
                    identity, entity.method_5667());
            throw new PasteException("entity_conflict");
        }
        // A false result, or a lookup that returns another instance, means the level did not take
        // this exact entity.
        if (!added || level.method_14190(identity) != entity) {
            throw new PasteException("denied");
        }
    }

    /**
     * Refuses a root for which method_5765 is true, then removes members in reverse of the listed
     * order, opposite to the order spawn adds them. A first pass aborts if any UUID now resolves
     * to a different instance; a UUID that no longer resolves is accepted.
     */
    public static void remove(class_3218 level, class_1297 entity) {
        if (entity.method_5765()) {
            throw new PasteException("entity_conflict");
        }
        ArrayList<class_1297> members = new ArrayList<>(EntityGraphs.members(entity));
        Collections.reverse(members);
        for (class_1297 member : members) {
            class_1297 actual = level.method_14190(member.method_5667());
            if (actual != null && actual != member) {
                throw new PasteException("entity_conflict");
            }
        }
        for (class_1297 member : members) {
            removeSingle(level, member);
        }
    }

    /**
     * A class_7265 member has method_42275 set to null and its method_42278 collection cleared
     * before method_31472; after that, its UUID must no longer resolve in the level.
     */
    private static void removeSingle(class_3218 level, class_1297 entity) {
        if (entity instanceof class_7265 storage) {
            storage.method_42275(null);
            storage.method_42278().clear();
        }
        entity.method_31472();
        if (level.method_14190(entity.method_5667()) != null) {
            throw new PasteException("entity_conflict");
        }
    }
}
