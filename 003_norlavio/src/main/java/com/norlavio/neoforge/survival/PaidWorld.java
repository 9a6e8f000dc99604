/*
 * Validates and performs paid block edits for one operation of a survival plan against the live
 * level. inspect builds a Check from the plan's cells by comparing each target with the current
 * state and trimming the plan's costs. When a cell is unloaded, obstructed, denied or unsupported,
 * inspect throws Wait with a short reason, and entity operations go to PaidEntities instead. apply
 * re-verifies the Check, writes every change inside a BlockAccess.restoring scope, then runs a
 * second pass per change and a final comparison pass. rollback walks the changes in reverse and
 * writes back the before state only where the applied result is still present.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.server.CreativeRecord;
import com.norlavio.neoforge.server.SchematicEditEvent;
import com.norlavio.platform.BlockAccess;
import com.norlavio.platform.Events;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_2354;
import net.minecraft.class_2389;
import net.minecraft.class_2404;
import net.minecraft.class_2510;
import net.minecraft.class_2544;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3612;
import net.minecraft.class_4538;
import net.minecraft.class_5552;

/** Checked physical mutation of the ordinary loaded world. */
public final class PaidWorld {
    /**
     * Result of inspect: the block changes to write, the filtered ingredient costs and, for entity
     * operations, a spawn record and entity. The compact constructor copies both lists with
     * List.copyOf, so later edits to the caller's lists do not reach the Check.
     */
    public record Check(List<CreativeRecord.Change> changes, List<PlacementCosts.Ingredient> costs,
            CreativeRecord.Spawn spawn, class_1297 entity) {
        public Check(List<CreativeRecord.Change> changes, List<PlacementCosts.Ingredient> costs) {
            // Block-only checks carry no spawn and no entity.
            this(changes, costs, null, null);
        }

        public Check {
            changes = List.copyOf(changes);
            costs = List.copyOf(costs);
        }

        /**
         * Costs are not considered, so a check that has costs but no changes and no spawn still
         * counts as empty.
         */
        public boolean empty() {
            return changes.isEmpty() && spawn == null;
        }
    }

    /** Signals that an operation cannot proceed right now; the reason names the blocking condition. */
    public static final class Wait extends RuntimeException {
        /**
         * Reasons thrown in this code include bounds, chunks, obstruction, block_data, denied,
         * fluid_dimension, supports, changed, printer and physics. RecoveryInspection reads this
         * field to report why a comparison stopped.
         */
        public final String reason;

        public Wait(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /**
     * Update flags passed to every snapshot and write in apply and rollback. The neighbour pass in
     * apply passes 34 instead.
     */
    public static final int FLAGS = 50;

    private PaidWorld() {
    }

    /**
     * Throws Wait("bounds") when either of the two position tests fails, and Wait("chunks") when
     * the lookup at x>>4, z>>4 returns null. The arithmetic shift rounds down, so x=-1 gives -1
     * and x=17 gives 1.
     */
    public static void loaded(class_3218 level, class_2338 pos) {
        if (level.method_31606(pos) || !level.method_8621().method_11952(pos)) throw new Wait("bounds");
        if (level.method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
            throw new Wait("chunks");
        }
    }

    /**
     * Also tests the neighbour in each value of class_2350, so an edit is refused when any
     * adjacent cell fails loaded. The first Wait propagates.
     */
    public static void neighborsLoaded(class_3218 level, class_2338 pos) {
        loaded(level, pos);
        for (var direction : class_2350.values()) loaded(level, pos.method_10093(direction));
    }

    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan, int operation,
            Function<class_2338, class_2680> support, boolean requireSupport) {
        // Uses a zero job id and no predecessor.
        return inspect(level, player, plan, operation, support, requireSupport, new UUID(0, 0));
    }

    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan, int operation,
            Function<class_2338, class_2680> support, boolean requireSupport, UUID job) {
        return inspect(level, player, plan, operation, support, requireSupport, job, null);
    }

    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan, int operation,
            Function<class_2338, class_2680> support, boolean requireSupport, UUID job, UUID predecessor) {
        // A null predecessor becomes an empty ancestor set, because Set.of rejects null elements.
        return inspectWithAncestors(level, player, plan, operation, support, requireSupport, job,
                predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static Check inspectWithAncestors(class_3218 level, class_3222 player, SurvivalPlan plan,
            int operation, Function<class_2338, class_2680> support, boolean requireSupport, UUID job,
            Set<UUID> predecessors) {
        // Entity operations are delegated entirely, together with job, support flag and ancestors.
        if (plan.entityOperation(operation)) {
            return PaidEntities.inspectWithAncestors(level, player, plan, operation, job, requireSupport,
                    predecessors);
        }
        var cells = plan.cells(operation);
        var changes = new ArrayList<CreativeRecord.Change>();
        var requirements = new ArrayList<>(plan.costs(operation));
        // additional stays -1 unless the operation has exactly one cell. A negative value means
        // the plan cost is not overridden, and it also makes a current state that fails
        // method_45474 an obstruction.
        int additional = -1;
        boolean consumeWater = false;
        boolean consumeLava = false;
        // Maps each planned position to its target state, so the constraints reader treats the
        // operation's own cells as already placed when testing support. A duplicated position
        // keeps the last cell's state.
        HashMap<class_2338, class_2680> pending = new HashMap<>();
        for (var cell : cells) pending.put(cell.pos(), cell.state());
        class_4538 constraints = reader(level, pending::get);
        for (var edit : cells) {
            var pos = edit.pos();
            // Each cell and its neighbours must be loaded before anything is read. A Wait here
            // aborts the whole inspection with nothing returned.
            neighborsLoaded(level, pos);
            var before = level.method_8320(pos);
            var after = edit.state();
            // Cells that already match, both in state (ignoring the properties matches skips) and
            // in saved configuration under the plan transform, are skipped. A finished operation
            // therefore yields no changes.
            if (matches(before, after) && SavedBlockData.configurationMatches(
                    level, pos, after, edit.data(), plan.transform)) continue;
            // Only single-cell operations compute an item override and note whether the current
            // fluid passes method_15771 and is field_15910 or field_15908. Multi-cell operations
            // keep the plan costs as given.
            if (cells.size() == 1) {
                additional = PlacementCosts.additionalItems(after, before);
                consumeWater = before.method_26227().method_15771()
                        && before.method_26227().method_15772() == class_3612.field_15910;
                consumeLava = before.method_26227().method_15771()
                        && before.method_26227().method_15772() == class_3612.field_15908;
            }
            // When additional is zero or more the obstruction test is bypassed, so a single-cell
            // edit may replace a state that additionalItems priced.
            if (!before.method_45474() && additional < 0) throw new Wait("obstruction");
            if (before.method_31709()) throw new Wait("block_data");
            // An edit involving class_5552 in either state needs method_7338 to pass for the
            // player, the same test permission applies to operator-only data.
            if ((after.method_26204() instanceof class_5552 || before.method_26204() instanceof class_5552)
                    && !player.method_7338()) throw new Wait("denied");
            if (level.method_8597().comp_644() && after.method_26227().method_15772() == class_3612.field_15910) {
                throw new Wait("fluid_dimension");
            }
            // The before data is captured now so that apply, unchanged and rollback can later
            // compare the cell exactly against it.
            var afterData = SavedBlockData.prepare(after, pos, edit.data(), level.method_30349());
            var change = new CreativeRecord.Change(pos, before, after, SavedBlockData.capture(level, pos), afterData);
            // Runs per cell before the change is kept, so a single denied cell fails the whole
            // operation.
            permission(level, player, change);
            changes.add(change);
            // Support is tested through constraints, which resolves planned cells to their target
            // states. A class_2346 block also fails when the state at pos.method_10074(), as seen
            // through constraints, passes class_2346.method_10128.
            if (requireSupport && (!after.method_26184(constraints, pos)
                    || after.method_26204() instanceof class_2346 && class_2346.method_10128(
                            constraints.method_8320(pos.method_10074())))) throw new Wait("supports");
            // A newly placed fluid waits until the adjacent solid blocks planned by the schematic are in place.
            // Planned neighbours that are fluids or replaceable do not count as support.
            if (requireSupport && after.method_26204() instanceof class_2404 && support != null) {
                // A null support function skips this check entirely.
                for (var direction : class_2350.values()) {
                    var neighbor = pos.method_10093(direction);
                    var expected = support.apply(neighbor);
                    if (expected == null || expected.method_26215()
                            || !expected.method_26227().method_15769()
                            || expected.method_45474()) continue;
                    // Only the live neighbour counts here, not the pending map.
                    if (!matches(level.method_8320(neighbor), expected)) throw new Wait("supports");
                }
            }
        }
        // If every cell was skipped, no costs are returned even when the plan listed some.
        if (changes.isEmpty()) return new Check(List.of(), List.of());
        var filtered = new ArrayList<PlacementCosts.Ingredient>();
        // Example: a single cell replacing a water source with a plan cost of one field_8705 sets
        // that count to 0 and drops it. An item equal to the first cell's block item takes the
        // value of additional, so an additional of 0 drops it too; the fluid test wins over that
        // branch.
        for (var cost : requirements) {
            int count = cost.count();
            if ((cost.item() == class_1802.field_8705 && consumeWater)
                    || (cost.item() == class_1802.field_8187 && consumeLava)) {
                count = 0;
            } else if (cost.item() == cells.get(0).state().method_26204().method_8389() && additional >= 0) {
                count = additional;
            }
            // Only positive counts survive, rewritten through withCount.
            if (count > 0) filtered.add(cost.withCount(count));
        }
        return new Check(changes, filtered);
    }

    /**
     * Entity checks are delegated. For blocks, loads each cell's neighbourhood and throws
     * Wait("changed") at the first cell that no longer holds exactly its before state and data.
     */
    public static void unchanged(class_3218 level, Check check) {
        if (check.spawn() != null) {
            PaidEntities.unchanged(level, check);
            return;
        }
        for (var change : check.changes()) {
            neighborsLoaded(level, change.pos());
            if (!SavedBlockData.exact(level, change.pos(), change.before(), change.beforeData())) {
                throw new Wait("changed");
            }
        }
    }

    /**
     * Denies when method_8505 fails for the player at the position, when the after data requires
     * an operator and method_7338 fails, or when the posted SchematicEditEvent comes back
     * cancelled.
     */
    public static void permission(class_3218 level, class_3222 player, CreativeRecord.Change change) {
        if (!level.method_8505(player, change.pos())
                || SavedBlockData.requiresOperator(change.afterData()) && !player.method_7338()
                || Events.post(new SchematicEditEvent(player, change, false)).isCanceled()) {
            throw new Wait("denied");
        }
    }

    public static void apply(class_3218 level, class_3222 player, Check check) {
        // Uses an authority that always allows.
        apply(level, player, check, () -> true);
    }

    /**
     * authority is polled before starting and around every write, so a revocation mid-operation
     * throws Wait("printer") after the current cell. Cells already written stay written.
     */
    public static void apply(class_3218 level, class_3222 player, Check check, BooleanSupplier authority) {
        if (!authority.getAsBoolean()) throw new Wait("printer");
        if (check.spawn() != null) {
            PaidEntities.apply(level, player, check, authority);
            return;
        }
        // The Check may be applied some time after inspect, so world state and permissions are
        // verified again first.
        unchanged(level, check);
        for (var change : check.changes()) permission(level, player, change);
        // access is closed in finally on every path, including any Wait thrown below.
        var access = BlockAccess.restoring(level);
        try {
            for (var change : check.changes()) {
                // Non-method_26215 before states must also pass BlockAccess.breakAllowed. The
                // exact re-compare per cell is needed because earlier writes in this loop can
                // alter later cells.
                if (!change.before().method_26215()
                        && !BlockAccess.breakAllowed(level, player, change.pos(), change.before())) {
                    throw new Wait("denied");
                }
                if (!SavedBlockData.exact(level, change.pos(), change.before(), change.beforeData())) {
                    throw new Wait("changed");
                }
                if (!authority.getAsBoolean()) throw new Wait("printer");
                // The snapshot is taken before the write and checked after it, so a denied
                // placement throws with the new state already in the level.
                var snapshot = BlockAccess.snapshot(level, change.pos(), FLAGS);
                SavedBlockData.write(level, change.pos(), change.after(), change.afterData(), FLAGS);
                if (!BlockAccess.placeAllowed(level, player, snapshot)) throw new Wait("denied");
                if (!authority.getAsBoolean()) throw new Wait("printer");
            }
            // Runs only after every cell is written, so support is tested against the finished
            // layout rather than a half-built one. Each cell then gets method_30101 with 34 and
            // method_8452.
            for (var change : check.changes()) {
                if (!change.after().method_26184(level, change.pos())
                        || change.after().method_26204() instanceof class_2346
                                && class_2346.method_10128(level.method_8320(change.pos().method_10074()))) {
                    throw new Wait("supports");
                }
                change.after().method_30101(level, change.pos(), 34);
                level.method_8452(change.pos(), change.after().method_26204());
            }
            // Confirms each cell still holds its target state and data after the second pass; any
            // drift throws Wait("physics").
            for (var change : check.changes()) {
                if (!matches(level.method_8320(change.pos()), change.after()) || !SavedBlockData.dataMatches(
                        change.after(), SavedBlockData.capture(level, change.pos()), change.afterData())) {
                    throw new Wait("physics");
                }
            }
        } finally {
            access.close();
        }
    }

    /**
     * Returns true only if every change ends at its exact before state. Cells already at before
     * are skipped. Cells holding something other than the applied after are left untouched and
     * mark the rollback partial. A runtime failure on one cell marks it partial without stopping
     * the rest.
     */
    public static boolean rollback(class_3218 level, Check check) {
        if (check.spawn() != null) return PaidEntities.rollback(level, check);
        boolean full = true;
        var access = BlockAccess.restoring(level);
        try {
            // Undoes changes last to first, the reverse of the order apply wrote them.
            for (int i = check.changes().size() - 1; i >= 0; i--) {
                var change = check.changes().get(i);
                try {
                    neighborsLoaded(level, change.pos());
                    var current = level.method_8320(change.pos());
                    if (SavedBlockData.exact(level, change.pos(), change.before(), change.beforeData())) continue;
                    if (!matches(current, change.after())
                            || !SavedBlockData.dataMatches(change.after(), SavedBlockData.capture(
                                    level, change.pos()), change.afterData())) {
                        full = false;
                        continue;
                    }

                    // Restores without permission checks and without notifying neighbours.
                    SavedBlockData.write(level, change.pos(), change.before(), change.beforeData(), FLAGS);
                    // The write alone does not decide success; the exact re-check does.
                    full &= SavedBlockData.exact(level, change.pos(), change.before(), change.beforeData());
                } catch (RuntimeException ignored) {
                    full = false;
                }
            }
        } finally {
            access.close();
        }
        return full;
    }

    /**
     * Compares two states of the same block by copying each ignored property from desired onto
     * actual, then testing equality. For example, actual powered=true and desired powered=false
     * match, because powered is copied over before the comparison.
     */
    public static boolean matches(class_2680 actual, class_2680 desired) {
        if (actual.method_26204() != desired.method_26204()) return false;
        var paid = actual;
        // Power, lighting, occupancy and neighbour-derived connection shapes are not compared.
        for (class_2769<?> property : desired.method_28501()) {
            String name = property.method_11899();
            // field_11565 is ignored only for class_2510. The five connection names are ignored
            // only for class_2354, class_2544 and class_2389.
            boolean ignore = name.equals("power") || name.equals("powered") || name.equals("lit")
                    || name.equals("occupied")
                    || desired.method_26204() instanceof class_2510 && property == class_2510.field_11565
                    || (desired.method_26204() instanceof class_2354 || desired.method_26204() instanceof class_2544
                        || desired.method_26204() instanceof class_2389)
                    && Set.of("north", "south", "east", "west", "up").contains(name);
            if (ignore) paid = copy(paid, desired, property);
        }
        return paid.equals(desired);
    }

    /**
     * A generic helper, so that a wildcard property can receive the value read from desired with a
     * matching type.
     */
    private static <T extends Comparable<T>> class_2680 copy(class_2680 actual, class_2680 desired,
            class_2769<T> property) {
        return actual.method_11657(property, desired.method_11654(property));
    }

    /**
     * Builds a dynamic proxy of class_4538 over the level. Reads named getBlockState and
     * getFluidState return the proposed state for planned positions and the live state otherwise,
     * each after the loaded test.
     */
    private static class_4538 reader(class_3218 level, Function<class_2338, class_2680> proposed) {
        return (class_4538) Proxy.newProxyInstance(class_4538.class.getClassLoader(), new Class[] {class_4538.class},
                (instance, method, arguments) -> {
                    String name = method.getName();
                    if (name.equals("getBlockState") || name.equals("getFluidState")) {
                        var pos = (class_2338) arguments[0];
                        loaded(level, pos);
                        var state = proposed.apply(pos);
                        if (state == null) state = level.method_8320(pos);
                        return name.equals("getBlockState") ? state : state.method_26227();
                    }
                    if (name.equals("getBlockEntity")) {
                        var pos = (class_2338) arguments[0];
                        loaded(level, pos);
                        // Planned positions report no block entity, so support tests never see the
                        // entity of a cell that is about to be replaced.
                        return proposed.apply(pos) == null ? level.method_8321(pos) : null;
                    }
                    if (name.equals("getChunk")) {
                        // Accepts either a position, shifted by four, or x and z ints, and throws
                        // Wait("chunks") when the chunk is absent.
                        int x = arguments[0] instanceof class_2338 pos ? pos.method_10263() >> 4
                                : (Integer) arguments[0];
                        int z = arguments[0] instanceof class_2338 pos ? pos.method_10260() >> 4
                                : (Integer) arguments[1];
                        var chunk = level.method_14178().method_21730(x, z);
                        if (chunk == null) throw new Wait("chunks");
                        return chunk;
                    }
                    try {
                        // Default interface methods run on the proxy itself so that their inner
                        // reads reach the overrides above. Every other call goes to the level,
                        // with InvocationTargetException unwrapped so the real cause is rethrown.
                        return method.isDefault() ? InvocationHandler.invokeDefault(instance, method, arguments)
                                : method.invoke(level, arguments);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                });
    }
}
