/*
 * Checks and performs the block changes for one survival plan step against the live server level.
 * inspect builds a Check that holds the before/after changes and the item costs still owed. When a
 * step cannot go ahead yet, it throws Wait with a short reason code, for example for unloaded
 * chunks, obstructions, block data, denied permission or missing support; entity steps go to
 * PaidEntities instead. unchanged and apply re-verify the recorded before states, write the after
 * states inside a BlockAccess restoration scope, run neighbour updates and confirm the result.
 * rollback writes recorded before states back in reverse order. matches is the shared state
 * comparison, and it tolerates transient and connection properties.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;

/** World authority checks and tentative block mutations. */
public final class PaidWorld {
    /**
     * Update flags used for every snapshot and block write in apply and rollback, so placing and
     * undoing use the same flags.
     */
    public static final int FLAGS = 50;

    /**
     * Result of an inspection: the block changes, the items still to be charged and, for entity
     * steps, the spawn and entity. Block checks leave spawn and entity null.
     */
    public record Check(List<CreativeRecord.Change> changes, List<PlacementCosts.Ingredient> costs,
            CreativeRecord.Spawn spawn, Entity entity) {
        public Check(List<CreativeRecord.Change> changes, List<PlacementCosts.Ingredient> costs) {
            this(changes, costs, null, null);
        }
        /**
         * Copies both lists into immutable ones so the caller's ArrayLists can't change a Check
         * after it is built; List.copyOf also rejects null elements.
         */
        public Check { changes = List.copyOf(changes); costs = List.copyOf(costs); }
        /**
         * True when there is nothing to apply, as in the Check that inspect returns when every
         * cell already holds its planned state.
         */
        public boolean empty() { return changes.isEmpty() && spawn == null; }
    }

    /**
     * Unchecked signal that a step cannot proceed now; reason carries a short code such as
     * "chunks", "supports", "denied" or "changed", which RecoveryInspection reports back.
     */
    public static final class Wait extends RuntimeException {
        public final String reason;
        public Wait(String reason) { super(reason); this.reason = reason; }
    }

    private PaidWorld() {
    }

    /**
     * Rejects positions outside build height or the world border with "bounds", and positions
     * whose chunk isn't loaded with "chunks". getChunkNow only returns already loaded chunks. The
     * shift floors to the chunk index: block x = -1 gives chunk -1, and x = 31 gives chunk 1.
     */
    public static void loaded(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            throw new Wait("bounds");
        }
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            throw new Wait("chunks");
        }
    }

    /**
     * The position and all six face neighbours must be loaded, because survival checks and
     * neighbour updates read adjacent blocks.
     */
    public static void neighborsLoaded(ServerLevel level, BlockPos pos) {
        loaded(level, pos);
        for (Direction d : Direction.values()) {
            loaded(level, pos.relative(d));
        }
    }

    public static Check inspect(ServerLevel level, ServerPlayer player, SurvivalPlan plan,
            int operation, Function<BlockPos, BlockState> supportView,
            boolean requireSupport) {
        return inspect(level, player, plan, operation, supportView, requireSupport,
                new UUID(0L, 0L));
    }

    public static Check inspect(ServerLevel level, ServerPlayer player, SurvivalPlan plan,
            int operation, Function<BlockPos, BlockState> supportView,
            boolean requireSupport, UUID job) {
        return inspect(level, player, plan, operation, supportView, requireSupport, job, null);
    }

    /**
     * A single predecessor becomes a one-element ancestor set; null becomes the empty set.
     */
    public static Check inspect(ServerLevel level, ServerPlayer player, SurvivalPlan plan,
            int operation, Function<BlockPos, BlockState> supportView,
            boolean requireSupport, UUID job, UUID predecessor) {
        return inspectWithAncestors(level, player, plan, operation, supportView,
                requireSupport, job, predecessor == null ? Set.of() : Set.of(predecessor));
    }

    public static Check inspectWithAncestors(ServerLevel level, ServerPlayer player,
            SurvivalPlan plan, int operation,
            Function<BlockPos, BlockState> supportView,
            boolean requireSupport, UUID job,
            Set<UUID> predecessors) {
        // Entity steps are handed over with the same job, support flag and ancestors; supportView
        // is not used on that path.
        if (plan.entityOperation(operation)) {
            return PaidEntities.inspectWithAncestors(level, player, plan, operation, job,
                    requireSupport, predecessors);
        }
        List<SurvivalPlan.Cell> targets = plan.cells(operation);
        ArrayList<CreativeRecord.Change> changes = new ArrayList<>();
        // Starts from the step's full cost list; after the loop, counts shrink for a single cell
        // that is already partly present or already holds the needed fluid.
        ArrayList<PlacementCosts.Ingredient> costs = new ArrayList<>(plan.costs(operation));
        // additional, water and lava are only set when the step has exactly one cell. Otherwise
        // additional stays -1, so no partial charge applies and a non-replaceable block always
        // counts as an obstruction.
        int additional = -1;
        boolean water = false;
        boolean lava = false;
        // The overlay maps every target position to its planned state, so support checks treat the
        // whole step as already placed. For example, in a two-cell step the upper block can rest
        // on the lower one.
        var overlay = new HashMap<BlockPos, BlockState>();
        for (var target : targets) {
            overlay.put(target.pos(), target.state());
        }
        LevelReader reader = reader(level, overlay::get);
        for (var target : targets) {
            BlockPos pos = target.pos();
            neighborsLoaded(level, pos);
            BlockState before = level.getBlockState(pos);
            BlockState after = target.state();
            // Cells that already match state and data are skipped, so re-inspecting a half-applied
            // step only produces changes and costs for the rest.
            if (matches(before, after) && SavedBlockData.configurationMatches(
                    level, pos, after, target.data(), plan.transform)) continue;
            // For a lone cell, PlacementCosts.additionalItems gives how many extra items turn
            // before into after; a negative result leaves the obstruction rule below in force.
            if (targets.size() == 1) {
                additional = PlacementCosts.additionalItems(after, before);
                water = before.getFluidState().isSource()
                        && before.getFluidState().getType() == Fluids.WATER;
                lava = before.getFluidState().isSource()
                        && before.getFluidState().getType() == Fluids.LAVA;
            }
            // A non-replaceable block only passes when the single-cell path found a count of zero
            // or more.
            if (!before.canBeReplaced() && additional < 0) throw new Wait("obstruction");
            // Any block entity at the target stops the step, so its data is never written over.
            if (before.hasBlockEntity()) throw new Wait("block_data");
            // Placing or removing a game master block both need that player permission.
            if (((after.getBlock() instanceof GameMasterBlock)
                    || (before.getBlock() instanceof GameMasterBlock))
                    && !player.canUseGameMasterBlocks()) throw new Wait("denied");
            // Water can't be placed where the environment says water evaporates at that position.
            if (level.environmentAttributes()
                    .getValue(EnvironmentAttributes.WATER_EVAPORATES, pos)
                    && after.getFluidState().getType() == Fluids.WATER) {
                throw new Wait("fluid_dimension");
            }
            var preparedData = SavedBlockData.prepare(
                    after, pos, target.data(), level.registryAccess());
            // The change captures the current block data as its before data, so unchanged, apply
            // and rollback can later compare against it exactly.
            var change = new CreativeRecord.Change(pos, before, after,
                    SavedBlockData.capture(level, pos), preparedData);
            // Each change is permission-checked before it is recorded, so a denied cell aborts the
            // whole inspection.
            permission(level, player, change);
            changes.add(change);
            // With requireSupport, the planned state must survive when read through the overlay
            // reader, and a falling block needs a non-free block below. Other cells of the same
            // step count as support.
            if (requireSupport && (!after.canSurvive(reader, pos)
                    || (after.getBlock() instanceof FallingBlock
                    && FallingBlock.isFree(reader.getBlockState(pos.below()))))) {
                throw new Wait("supports");
            }
            // A planned liquid waits until every neighbour that supportView marks as a solid,
            // non-replaceable, non-fluid block is already in place. Null, air, fluid and
            // replaceable neighbours are ignored.
            if (requireSupport && after.getBlock() instanceof LiquidBlock
                    && supportView != null) {
                for (Direction d : Direction.values()) {
                    var adjacent = pos.relative(d);
                    var intended = supportView.apply(adjacent);
                    if (intended == null || intended.isAir() || !intended.getFluidState().isEmpty()
                            || intended.canBeReplaced()
                            || matches(level.getBlockState(adjacent), intended)) continue;
                    throw new Wait("supports");
                }
            }
        }
        // Every cell already matched, so nothing is owed and an empty Check is returned.
        if (changes.isEmpty()) return new Check(List.of(), List.of());
        ArrayList<PlacementCosts.Ingredient> remaining = new ArrayList<>();
        // A bucket cost drops to zero when the lone cell already holds a source of that fluid. The
        // cost for the first target's own item becomes additional when that is known: a plan cost
        // of 4 with additional 1 charges 1. Entries that end at zero are dropped.
        for (var cost : costs) {
            int n = cost.count();
            if ((cost.item() == Items.WATER_BUCKET && water)
                    || (cost.item() == Items.LAVA_BUCKET && lava)) {
                n = 0;
            } else if (cost.item() == targets.getFirst().state().getBlock().asItem() && additional >= 0) {
                n = additional;
            }
            if (n > 0) remaining.add(cost.withCount(n));
        }
        return new Check(changes, remaining);
    }

    /**
     * Throws "changed" at the first cell whose state or data differs from what was recorded, so an
     * old Check is never applied over a world that has moved on.
     */
    public static void unchanged(ServerLevel level, Check check) {
        if (check.spawn() != null) {
            PaidEntities.unchanged(level, check);
            return;
        }
        for (var change : check.changes()) {
            neighborsLoaded(level, change.pos());
            if (!SavedBlockData.exact(level, change.pos(), change.before(),
                    change.beforeData())) throw new Wait("changed");
        }
    }

    /**
     * Three gates, any of which gives "denied": the level's interaction rule for the player,
     * operator-only block data for a non-operator, and a SchematicEditEvent that a listener
     * cancels.
     */
    public static void permission(ServerLevel level, ServerPlayer player,
            CreativeRecord.Change change) {
        if (!level.mayInteract(player, change.pos())
                || (SavedBlockData.requiresOperator(change.afterData())
                && !player.canUseGameMasterBlocks())
                || Events.post(new SchematicEditEvent(player, change, false)).isCanceled()) {
            throw new Wait("denied");
        }
    }

    /**
     * Applies with an authority that never revokes.
     */
    public static void apply(ServerLevel level, ServerPlayer player, Check check) {
        apply(level, player, check, () -> true);
    }

    /**
     * The authority is polled before starting and around every write; if it turns false, "printer"
     * is thrown. All before states and permissions are checked before the first write. Support and
     * neighbour updates wait until every change is written, and a final pass confirms the results.
     */
    public static void apply(ServerLevel level, ServerPlayer player, Check check,
            BooleanSupplier authority) {
        if (!authority.getAsBoolean()) throw new Wait("printer");
        if (check.spawn() != null) {
            PaidEntities.apply(level, player, check, authority);
            return;
        }
        unchanged(level, check);
        for (var change : check.changes()) {
            permission(level, player, change);
        }
        // The restoration scope is closed in finally, so it ends on every exit, including a Wait
        // thrown halfway through the writes.
        BlockAccess.Restoration restoration = BlockAccess.restoring(level);
        try {
            for (var change : check.changes()) {
                // Replacing a non-air block also needs the break to be allowed.
                if (!change.before().isAir()
                        && !BlockAccess.breakAllowed(level, player, change.pos(), change.before())) {
                    throw new Wait("denied");
                }
                // The before state is checked again just before each write, because earlier writes
                // in this loop can already have changed it.
                if (!SavedBlockData.exact(level, change.pos(), change.before(),
                        change.beforeData())) throw new Wait("changed");
                if (!authority.getAsBoolean()) throw new Wait("printer");
                // The snapshot taken before the write lets placeAllowed judge the placement; a
                // refusal after the write throws "denied".
                var snapshot = BlockAccess.snapshot(level, change.pos(), FLAGS);
                SavedBlockData.write(level, change.pos(), change.after(), change.afterData(), FLAGS);
                if (!BlockAccess.placeAllowed(level, player, snapshot)) throw new Wait("denied");
                if (!authority.getAsBoolean()) throw new Wait("printer");
            }
            // Support is only checked once the whole step is written, matching the overlay
            // assumption made during inspect.
            for (var change : check.changes()) {
                if (!change.after().canSurvive(level, change.pos()) || (change.after().getBlock() instanceof FallingBlock
                        && FallingBlock.isFree(level.getBlockState(change.pos().below())))) {
                    throw new Wait("supports");
                }
                change.after().updateNeighbourShapes(level, change.pos(), 34);
                level.updateNeighborsAt(change.pos(), change.after().getBlock());
            }
            // After neighbour updates, each cell must still match its after state and data
            // (tolerant of the properties matches ignores); otherwise "physics" is thrown.
            for (var change : check.changes()) {
                if (!matches(level.getBlockState(change.pos()), change.after())
                        || !SavedBlockData.dataMatches(change.after(),
                        SavedBlockData.capture(level, change.pos()), change.afterData())) {
                    throw new Wait("physics");
                }
            }
        } finally {
            restoration.close();
        }
    }

    /**
     * Undoes changes in reverse order and returns whether every cell ended exactly at its before
     * state. Cells already at before are skipped. Cells holding neither before nor the recorded
     * after are left alone and make the result false. Each cell's exceptions, including Wait for
     * unloaded chunks, are caught so the remaining cells are still tried.
     */
    public static boolean rollback(ServerLevel level, Check check) {
        if (check.spawn() != null) {
            return PaidEntities.rollback(level, check);
        }
        boolean restored = true;
        BlockAccess.Restoration restoration = BlockAccess.restoring(level);
        try {
            for (int i = check.changes().size() - 1; i >= 0; i--) {
                var change = check.changes().get(i);
                try {
                    neighborsLoaded(level, change.pos());
                    var now = level.getBlockState(change.pos());
                    if (SavedBlockData.exact(level, change.pos(), change.before(),
                            change.beforeData())) continue;
                    if (!matches(now, change.after())
                            || !SavedBlockData.dataMatches(change.after(),
                            SavedBlockData.capture(level, change.pos()), change.afterData())) {
                        restored = false;
                        continue;
                    }
                    SavedBlockData.write(level, change.pos(), change.before(),
                            change.beforeData(), FLAGS);
                    // The write alone is not trusted; the cell must read back exactly as before.
                    restored &= SavedBlockData.exact(level, change.pos(), change.before(),
                            change.beforeData());
                } catch (RuntimeException ignored) {
                    restored = false;
                }
            }
        } finally {
            restoration.close();
        }
        return restored;
    }

    /**
     * Compares block and properties after copying certain values from desired into actual. These
     * are the transient power, powered, lit and occupied properties, stair shape, and
     * north/south/east/west/up on fences, walls and iron bars. For example, a fence planned with
     * north=false that has since connected north=true still matches.
     */
    public static boolean matches(BlockState actual, BlockState desired) {
        if (actual.getBlock() != desired.getBlock()) return false;
        BlockState normalized = actual;
        for (Property<?> property : desired.getProperties()) {
            String name = property.getName();
            boolean transientValue = name.equals("power") || name.equals("powered")
                    || name.equals("lit") || name.equals("occupied");
            // && binds tighter than ||, so this reads as (stair and SHAPE) or (fence, wall or bars
            // and a direction name).
            boolean connection = desired.getBlock() instanceof StairBlock
                    && property == StairBlock.SHAPE
                    || (desired.getBlock() instanceof FenceBlock
                    || desired.getBlock() instanceof WallBlock
                    || desired.getBlock() instanceof IronBarsBlock)
                    && Set.of("north", "south", "east", "west", "up").contains(name);
            if (!transientValue && !connection) continue;
            normalized = copy(normalized, desired, property);
        }
        return normalized.equals(desired);
    }

    /**
     * The generic method ties the property's value type to T so setValue type-checks with a
     * wildcard Property.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState to,
            BlockState from, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    /**
     * Builds a dynamic proxy LevelReader. Block and fluid states come from the override when it
     * has an entry, and from the level otherwise. Block entities are hidden at overridden
     * positions, and chunk lookups never load chunks. Every position read goes through loaded, so
     * a Wait can escape from canSurvive.
     */
    private static LevelReader reader(ServerLevel level, Function<BlockPos, BlockState> override) {
        return (LevelReader) Proxy.newProxyInstance(LevelReader.class.getClassLoader(),
                new Class<?>[]{LevelReader.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getBlockState") || name.equals("getFluidState")) {
                        BlockPos pos = (BlockPos) args[0];
                        loaded(level, pos);
                        BlockState state = override.apply(pos);
                        if (state == null) state = level.getBlockState(pos);
                        return name.equals("getBlockState") ? state : state.getFluidState();
                    }
                    if (name.equals("getBlockEntity")) {
                        BlockPos pos = (BlockPos) args[0];
                        loaded(level, pos);
                        return override.apply(pos) == null ? level.getBlockEntity(pos) : null;
                    }
                    if (name.equals("getChunk")) {
                        // getChunk is called with either a BlockPos or chunk x and z ints; the
                        // BlockPos form is shifted down to chunk coordinates.
                        int x = args[0] instanceof BlockPos p ? p.getX() >> 4 : (Integer) args[0];
                        int z = args[0] instanceof BlockPos p ? p.getZ() >> 4 : (Integer) args[1];
                        LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                        if (chunk == null) throw new Wait("chunks");
                        return chunk;
                    }
                    try {
                        // Default interface methods run on the proxy, so they route back through
                        // this handler and see the overlay. Other calls go to the level, with the
                        // real cause unwrapped so a Wait reaches the caller unchanged.
                        return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                                : method.invoke(level, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
