/*
 * Checks planned block operations against the live level, then writes or reverts them.
 * inspectWithAncestors walks each target cell and returns a Check holding the block changes and
 * the item costs still owed. A failed precondition throws Wait with a short reason code. apply
 * re-verifies that Check, writes each change inside a BlockAccess restoration scope, and then
 * confirms supports and final states. rollback walks the changes in reverse and restores a
 * before-state only where the recorded after-state is still present. Entity operations, and Checks
 * carrying a spawn, are handed to PaidEntities, and matches supplies the loose state comparison
 * used throughout.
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
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
import net.minecraft.class_2487;
import net.minecraft.class_2510;
import net.minecraft.class_2544;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_4538;
import net.minecraft.class_5552;

/** Current-world verification for recovery journals and interactive proofs. */
public final class PaidWorld {
    /** Block update flags shared by snapshots, writes and rollback. */
    public static final int FLAGS = 50;

    /** A wait state carrying the reason an operation cannot proceed yet. */
    public static final class Wait extends RuntimeException {
        /**
         * Short code that callers read back, such as "bounds", "chunks", "denied" or "supports".
         * RecoveryInspection copies it into its View reason, and it is also the exception message.
         */
        public final String reason;
        public Wait(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    private PaidWorld() {
    }

    /** Requires the position to be inside the world bounds and its chunk to be loaded. */
    public static void loaded(class_3218 level, class_2338 pos) {
        // Fails with "bounds" when method_31606 reports true or the method_8621 test rejects the
        // position. The chunk lookup shifts the block coordinates right by 4, which floors them: x
        // = 17 gives 1 and x = -1 gives -1. A null chunk means "chunks".
        if (level.method_31606(pos) || !level.method_8621().method_11952(pos)) {
            throw new Wait("bounds");
        }
        if (level.method_14178().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) == null) {
            throw new Wait("chunks");
        }
    }

    /**
     * Checks pos itself and then the position one method_10093 step away for every class_2350
     * value. The first position that fails stops the check with its Wait.
     */
    public static void neighborsLoaded(class_3218 level, class_2338 pos) {
        loaded(level, pos);
        for (class_2350 d : class_2350.values()) loaded(level, pos.method_10093(d));
    }

    /**
     * Result of an inspection. A block-only Check has a null spawn and a null entity. unchanged,
     * apply and rollback test spawn to decide between the block path and PaidEntities.
     */
    public record Check(List<CreativeRecord.Change> changes,
                        List<PlacementCosts.Ingredient> costs,
                        CreativeRecord.Spawn spawn,
                        class_1297 entity) {
        public Check(List<CreativeRecord.Change> changes,
                     List<PlacementCosts.Ingredient> costs) {
            // Block-only form: spawn and entity stay null, so later calls take the block path.
            this(changes, costs, null, null);
        }

        public Check {
            // List.copyOf makes both lists unmodifiable and rejects null lists or elements.
            // Callers cannot alter a Check after it is built.
            changes = List.copyOf(changes);
            costs = List.copyOf(costs);
        }

        public boolean empty() {
            // Costs and entity are ignored here: a Check with no block changes and no spawn counts
            // as empty even if costs remain.
            return changes.isEmpty() && spawn == null;
        }
    }

    /** Inspects under an all-zero job id. */
    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan,
                                int operation, Function<class_2338, class_2680> supportView,
                                boolean requireSupport) {
        return inspect(level, player, plan, operation, supportView, requireSupport,
                new UUID(0, 0));
    }

    /** Inspects without a predecessor. */
    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan,
                                int operation, Function<class_2338, class_2680> supportView,
                                boolean requireSupport, UUID job) {
        return inspect(level, player, plan, operation, supportView, requireSupport, job, null);
    }

    /** Inspects with at most one predecessor. */
    public static Check inspect(class_3218 level, class_3222 player, SurvivalPlan plan,
                                int operation, Function<class_2338, class_2680> supportView,
                                boolean requireSupport, UUID job, UUID predecessor) {
        // Set.of rejects null, so a missing predecessor becomes the empty set rather than a
        // one-element set.
        return inspectWithAncestors(level, player, plan, operation, supportView,
                requireSupport, job, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    /** Checks an operation against the current world and computes the items it still costs. */
    public static Check inspectWithAncestors(class_3218 level, class_3222 player,
                                             SurvivalPlan plan, int operation,
                                             Function<class_2338, class_2680> supportView,
                                             boolean requireSupport, UUID job,
                                             Set<UUID> predecessors) {
        if (plan.entityOperation(operation)) {
            // Both job and predecessors are used only on this entity path; the block path below
            // ignores them.
            return PaidEntities.inspectWithAncestors(level, player, plan, operation, job,
                    requireSupport, predecessors);
        }
        List<SurvivalPlan.Cell> targets = plan.cells(operation);
        var changes = new ArrayList<CreativeRecord.Change>();
        var costs = new ArrayList<>(plan.costs(operation));
        // -1 means no item-count override. It is only ever set for operations with exactly one
        // target cell.
        int additional = -1;
        boolean water = false, lava = false;
        HashMap<class_2338, class_2680> overlay = new HashMap<>();
        // Maps every target position to its planned state. If two cells share a position, the
        // later one wins. The reader answers reads from this map first, so support checks treat
        // the other target cells as already placed.
        for (SurvivalPlan.Cell c : targets) overlay.put(c.pos(), c.state());
        class_4538 reader = reader(level, overlay::get);
        for (SurvivalPlan.Cell target : targets) {
            class_2338 pos = target.pos();
            neighborsLoaded(level, pos);
            class_2680 before = level.method_8320(pos), after = target.state();
            // A cell whose state and saved configuration already match adds no change and owes
            // nothing.
            if (matches(before, after)
                    && SavedBlockData.configurationMatches(level, pos, after, target.data(),
                    plan.transform)) continue;
            if (targets.size() == 1) {
                // Single-cell only: additionalItems compares the planned state with the current
                // one. The two flags record whether the current fluid passes method_15771 and is
                // field_15910 or field_15908.
                additional = PlacementCosts.additionalItems(after, before);
                water = before.method_26227().method_15771()
                        && before.method_26227().method_15772() == class_3612.field_15910;
                lava = before.method_26227().method_15771()
                        && before.method_26227().method_15772() == class_3612.field_15908;
            }
            // The current block must pass method_45474 unless an override count was found.
            // Multi-cell operations never set one, so every current block in them must pass.
            if (!before.method_45474() && additional < 0) throw new Wait("obstruction");
            if (before.method_31709()) throw new Wait("block_data");
            // A class_5552 block on either side of the change needs method_7338 on the player.
            if ((after.method_26204() instanceof class_5552
                    || before.method_26204() instanceof class_5552) && !player.method_7338()) {
                throw new Wait("denied");
            }
            if (level.method_8597().comp_644() && after.method_26227().method_15772() == class_3612.field_15910) {
                throw new Wait("fluid_dimension");
            }
            // Before-data is captured from the level now, so the change records exactly what
            // unchanged and rollback will compare against later.
            class_2487 normalized = SavedBlockData.prepare(after, pos, target.data(),
                    level.method_30349());
            var change = new CreativeRecord.Change(pos, before, after,
                    SavedBlockData.capture(level, pos), normalized);
            // A permission denial aborts the whole inspection, not just this cell.
            permission(level, player, change);
            changes.add(change);
            // Support is judged through the overlay reader. For a class_2346 block, the state
            // below it (method_10074) may therefore be a planned cell rather than the current one.
            if (requireSupport && (!after.method_26184(reader, pos)
                    || after.method_26204() instanceof class_2346
                    && class_2346.method_10128(reader.method_8320(pos.method_10074())))) {
                throw new Wait("supports");
            }
            // For class_2404 targets, each adjacent position whose intended state is non-null, not
            // method_26215, has a method_15769 fluid and fails method_45474 must already match in
            // the level. Otherwise the neighbour has to be built first.
            if (requireSupport && after.method_26204() instanceof class_2404
                    && supportView != null) {
                for (class_2350 d : class_2350.values()) {
                    class_2338 adjacent = pos.method_10093(d);
                    class_2680 intended = supportView.apply(adjacent);
                    if (intended != null && !intended.method_26215()
                            && intended.method_26227().method_15769() && !intended.method_45474()
                            && !matches(level.method_8320(adjacent), intended)) {
                        throw new Wait("supports");
                    }
                }
            }
        }
        // Nothing left to change means nothing is owed, even when the plan listed costs.
        if (changes.isEmpty()) return new Check(List.of(), List.of());
        var remaining = new ArrayList<PlacementCosts.Ingredient>();
        for (PlacementCosts.Ingredient cost : costs) {
            int n = cost.count();
            // The fluid rule comes first. A field_8705 cost is dropped when the water flag is set,
            // and a field_8187 cost when the lava flag is set.
            if (cost.item() == class_1802.field_8705 && water
                    || cost.item() == class_1802.field_8187 && lava) {
                n = 0;
            } else if (cost.item() == targets.getFirst().state().method_26204().method_8389()
                    && additional >= 0) n = additional;
            // Counts of zero or less are dropped. With no override and no fluid flag, the plan's
            // costs pass through unchanged.
            if (n > 0) remaining.add(cost.withCount(n));
        }
        return new Check(changes, remaining);
    }

    public static void unchanged(class_3218 level, Check check) {
        if (check.spawn() != null) {
            PaidEntities.unchanged(level, check);
            return;
        }
        // Each recorded before-state and its data must still be exact. The first difference stops
        // the check with "changed".
        for (CreativeRecord.Change c : check.changes()) {
            neighborsLoaded(level, c.pos());
            if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
                throw new Wait("changed");
            }
        }
    }

    public static void permission(class_3218 level, class_3222 player, CreativeRecord.Change c) {
        // Three checks run: method_8505 access, operator data needing method_7338, and a posted
        // SchematicEditEvent that listeners may cancel. The event is posted on every call, so
        // inspection and apply each post it once per change.
        if (!level.method_8505(player, c.pos())
                || SavedBlockData.requiresOperator(c.afterData()) && !player.method_7338()
                || Events.post(new SchematicEditEvent(
                        player, c, false)).isCanceled()) {
            throw new Wait("denied");
        }
    }

    public static void apply(class_3218 level, class_3222 player, Check check) {
        // With no authority supplier, the printer check always passes.
        apply(level, player, check, () -> true);
    }

    /** Writes the checked changes, re-checking permission, state and authority around each write. */
    public static void apply(class_3218 level, class_3222 player, Check check,
                             BooleanSupplier authority) {
        // Authority is tested before anything else, including the hand-off for entity checks.
        if (!authority.getAsBoolean()) throw new Wait("printer");
        if (check.spawn() != null) {
            PaidEntities.apply(level, player, check, authority);
            return;
        }
        // The world may have changed since inspection, so all before-states and permissions are
        // re-verified before the first write.
        unchanged(level, check);
        for (CreativeRecord.Change c : check.changes()) permission(level, player, c);
        // The scope is closed in the finally block, so it also closes when a Wait escapes partway
        // through the writes.
        BlockAccess.Restoration restoration = BlockAccess.restoring(level);
        try {
            for (CreativeRecord.Change c : check.changes()) {
                // Break permission is asked only when the position currently holds something that
                // is not method_26215.
                if (!c.before().method_26215()
                        && !BlockAccess.breakAllowed(level, player, c.pos(), c.before())) {
                    throw new Wait("denied");
                }
                // Re-checked right before each write, so a change made after unchanged() or by an
                // earlier write in this loop is still caught.
                if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
                    throw new Wait("changed");
                }
                if (!authority.getAsBoolean()) throw new Wait("printer");
                // The snapshot is taken before the write and passed to placeAllowed afterwards. A
                // denial throws with the new block already written.
                BlockAccess.Snapshot snapshot = BlockAccess.snapshot(level, c.pos(), FLAGS);
                SavedBlockData.write(level, c.pos(), c.after(), c.afterData(), FLAGS);
                if (!BlockAccess.placeAllowed(level, player, snapshot)) throw new Wait("denied");
                if (!authority.getAsBoolean()) throw new Wait("printer");
            }
            // Supports are checked only after every write, so each block is judged against the
            // full set of changes. Updates go through method_30101 and method_8408.
            for (CreativeRecord.Change c : check.changes()) {
                if (!c.after().method_26184(level, c.pos())
                        || c.after().method_26204() instanceof class_2346
                        && class_2346.method_10128(level.method_8320(c.pos().method_10074()))) {
                    throw new Wait("supports");
                }
                c.after().method_30101(level, c.pos(), 34);
                level.method_8408(c.pos(), c.after().method_26204());
            }
            // The final pass confirms that updates left every written state and its data as
            // planned. Any drift fails with "physics".
            for (CreativeRecord.Change c : check.changes()) {
                if (!matches(level.method_8320(c.pos()), c.after())
                        || !SavedBlockData.dataMatches(c.after(), SavedBlockData.capture(level, c.pos()),
                        c.afterData())) throw new Wait("physics");
            }
        } finally {
            restoration.close();
        }
    }

    /** Restores only the exact after-states this operation wrote. */
    public static boolean rollback(class_3218 level, Check check) {
        if (check.spawn() != null) return PaidEntities.rollback(level, check);
        boolean exact = true;
        BlockAccess.Restoration restoration = BlockAccess.restoring(level);
        try {
            // Reverse order undoes later writes first. A position already exact to its
            // before-state needs nothing and still counts as restored.
            for (int i = check.changes().size() - 1; i >= 0; i--) {
                CreativeRecord.Change c = check.changes().get(i);
                try {
                    neighborsLoaded(level, c.pos());
                    class_2680 now = level.method_8320(c.pos());
                    if (!SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData())) {
                        // If the position holds neither the before-state nor the recorded
                        // after-state, something else changed it. It is left alone and the result
                        // becomes false.
                        if (!matches(now, c.after())) {
                            exact = false;
                            continue;
                        }
                        if (!SavedBlockData.dataMatches(c.after(),
                                SavedBlockData.capture(level, c.pos()), c.afterData())) {
                            exact = false;
                            continue;
                        }
                        // Only positions still holding this operation's after-state and after-data
                        // are reverted, and each is verified after writing.
                        SavedBlockData.write(level, c.pos(), c.before(), c.beforeData(), FLAGS);
                        exact &= SavedBlockData.exact(level, c.pos(), c.before(), c.beforeData());
                    }
                } catch (RuntimeException ignored) {
                    exact = false;
                }
            }
        } finally {
            restoration.close();
        }
        // True only when every position ended exactly at its before-state.
        return exact;
    }

    /**
     * Compares block states, ignoring power/powered/lit/occupied values, stair shape
     * and fence, wall and pane connections.
     */
    public static boolean matches(class_2680 actual, class_2680 desired) {
        // Copies the selected properties from desired onto actual, so they can never cause a
        // mismatch; every other property must be equal. For example, powered=true against
        // powered=false still matches if all else agrees.
        if (actual.method_26204() != desired.method_26204()) return false;
        class_2680 normalized = actual;
        for (class_2769<?> property : desired.method_28501()) {
            String name = property.method_11899();
            boolean transientValue = name.equals("power") || name.equals("powered")
                    || name.equals("lit") || name.equals("occupied");
            // The connection rule covers class_2510's field_11565, plus the north, south, east,
            // west and up properties on class_2354, class_2544 and class_2389 blocks.
            boolean connection = desired.method_26204() instanceof class_2510
                    && property == class_2510.field_11565
                    || (desired.method_26204() instanceof class_2354
                    || desired.method_26204() instanceof class_2544
                    || desired.method_26204() instanceof class_2389)
                    && Set.of("north", "south", "east", "west", "up").contains(name);
            if (!transientValue && !connection) continue;
            normalized = copy(normalized, desired, property);
        }
        return normalized.equals(desired);
    }

    /**
     * The generic helper ties the value type T to the property, so the value read from one state
     * can be set on the other.
     */
    private static <T extends Comparable<T>> class_2680 copy(class_2680 to, class_2680 from,
                                                             class_2769<T> property) {
        return to.method_11657(property, from.method_11654(property));
    }

    enum Read {STATE, FLUID, BLOCK_ENTITY, CHUNK, DELEGATE}
    /**
     * Caches each proxied Method's category. ConcurrentHashMap lets the cache be filled from
     * several threads.
     */
    private static final Map<Method, Read> READS = new ConcurrentHashMap<>();

    static Read read(Method method) {
        Class<?>[] parameters = method.getParameterTypes();
        Class<?> result = method.getReturnType();
        // A single class_2338 parameter is classified by return type alone. A chunk read is any
        // method returning a class_2791 type whose arguments start with a class_2338 or with two
        // ints, for example (int, int). Everything else is delegated.
        if (parameters.length == 1 && parameters[0] == class_2338.class) {
            if (result == class_2680.class) return Read.STATE;
            if (result == class_3610.class) return Read.FLUID;
            if (result == class_2586.class) return Read.BLOCK_ENTITY;
        }
        boolean chunkArguments = parameters.length >= 1 && parameters[0] == class_2338.class
                || parameters.length >= 2 && parameters[0] == int.class && parameters[1] == int.class;
        if (class_2791.class.isAssignableFrom(result) && chunkArguments) return Read.CHUNK;
        return Read.DELEGATE;
    }

    /**
     * Validating view for block queries that overlays the planned states.
     *
     * <p>Chunk reads are served only from chunks that are already loaded; any
     * other read is delegated to the level.</p>
     */
    private static class_4538 reader(class_3218 level, Function<class_2338, class_2680> override) {
        // A class_4538 proxy that routes every call through this handler, using the cached
        // category for the method.
        return (class_4538) Proxy.newProxyInstance(class_4538.class.getClassLoader(),
                new Class<?>[]{class_4538.class},
                (proxy, method, args) -> {
                    Read read = READS.computeIfAbsent(method, PaidWorld::read);
                    if (read == Read.STATE || read == Read.FLUID) {
                        class_2338 pos = (class_2338) args[0];
                        // State and fluid reads demand a loaded position, prefer the overlay, and
                        // fall back to the level. The fluid value is taken from whichever state
                        // was chosen.
                        loaded(level, pos);
                        class_2680 state = override.apply(pos);
                        if (state == null) state = level.method_8320(pos);
                        return read == Read.STATE ? state : state.method_26227();
                    }
                    if (read == Read.BLOCK_ENTITY) {
                        class_2338 pos = (class_2338) args[0];
                        loaded(level, pos);
                        // Overlaid positions report no block entity; all other positions return
                        // the level's.
                        return override.apply(pos) == null ? level.method_8321(pos) : null;
                    }
                    if (read == Read.CHUNK) {
                        // Coordinates come from a class_2338 shifted right by 4, or directly from
                        // two int arguments. A missing chunk throws "chunks" instead of being
                        // requested.
                        int x = args[0] instanceof class_2338 p ? p.method_10263() >> 4 : (Integer) args[0];
                        int z = args[0] instanceof class_2338 p ? p.method_10260() >> 4 : (Integer) args[1];
                        class_2818 chunk = level.method_14178().method_21730(x, z);
                        if (chunk == null) throw new Wait("chunks");
                        return chunk;
                    }
                    try {
                        // Default interface methods run on the proxy, so their internal reads pass
                        // back through this overlay. Other methods are invoked on the level, and
                        // wrapped exceptions are unwrapped so a Wait reaches the caller unchanged.
                        return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                                : method.invoke(level, args);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
    }
}
