/*
 * Builds a MaterialSnapshot, spread over repeated tick calls. It records which items a placed
 * schematic still needs and which items can pay for them. Each tick runs a phase machine in a
 * fixed order: cells are compared against the world and their ingredient costs are merged into
 * needed, then saved entities are costed, then containers near the bounds, then the player's
 * inventory slots. Only items already in neededItems and keys already in needed are counted as
 * available, so block and entity costing must come before any supply scanning. When every phase
 * ends, finish turns the two maps into sorted rows, sets result, and result() becomes readable.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.schematic.BlockTransforms;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;
import com.norlavio.neoforge.survival.PaidEntities;
import com.norlavio.neoforge.survival.PaidWorld;
import com.norlavio.platform.Cancellable;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Inventories;
import com.norlavio.platform.ItemAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class MaterialInspection {

    /**
     * Posted once for each container part before that part is used as a supply; cancelling it
     * marks the container "denied" in the snapshot sources.
     */
    public static final class SupplyAccessEvent extends Event implements Cancellable {
        public final net.minecraft.class_3222 player;
        public final net.minecraft.class_2338 pos;

        public SupplyAccessEvent(net.minecraft.class_3222 player, net.minecraft.class_2338 pos) {
            this.player = player;
            this.pos = pos.method_10062();
        }
    }

    private final net.minecraft.class_3222 player;
    /**
     * UUIDs given to PaidEntities.adoptedWithAncestors when deciding whether a saved entity
     * already counts as matched; Set.copyOf makes the copy immutable and rejects null elements.
     */
    private final Set<java.util.UUID> predecessors;

    private final net.minecraft.class_3218 level;
    private final com.norlavio.neoforge.schematic.SchematicData data;
    private final com.norlavio.core.PlacementTransform transform;
    private final MaterialOptions options;
    private final com.norlavio.core.GridBounds bounds;

    /**
     * Keyed by ItemKey: needed is filled in phases 0 and 4, available in phases 1 and 2, and
     * available only gains keys that needed already holds.
     */
    private final Map<ItemKey, Long> needed = new HashMap<>();
    private final Map<ItemKey, Long> available = new HashMap<>();
    /**
     * Identity set of items with a positive cost, checked before any ItemKey is built for a supply
     * stack.
     */
    private final Set<net.minecraft.class_1792> neededItems = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Caches each schematic state's transformed state, shared by inspect and replaced; when
     * BlockTransforms.apply returns null, computeIfAbsent stores nothing, so that state is
     * recomputed on every lookup.
     */
    private final Map<net.minecraft.class_2680, net.minecraft.class_2680> states = new IdentityHashMap<>();
    private final List<MaterialSnapshot.Source> sources = new ArrayList<>();
    private final List<MaterialSnapshot.Problem> problems = new ArrayList<>();
    private final List<net.minecraft.class_2487> entities;
    private final List<EntityCosts.Manual> manualMobs = new ArrayList<>();
    /**
     * Cursor into entities for phase 4, like cellIndex for phase 0.
     */
    private int entityIndex;

    /**
     * seenHandlers stops one inventory reached from several blocks from being counted twice;
     * countedViews is passed to distinctAmount for every slot read.
     */
    private final Set<Object> seenHandlers = new HashSet<>();
    private final Set<Object> countedViews = new HashSet<>();
    /**
     * Holds only the canonical half of each double chest, chosen in candidate.
     */
    private final Set<net.minecraft.class_2338> seenChests = new HashSet<>();
    /**
     * Consumed once across all phase-1 steps; each call to next yields one packed chunk position.
     */
    private final Iterator<Long> chunks;
    private Iterator<net.minecraft.class_2338> candidates = Collections.emptyIterator();
    private ItemAccess handler;

    /**
     * Position where the current handler was found; it is rechecked as loaded before every slot
     * read.
     */
    private net.minecraft.class_2338 handlerPos;
    private int cellIndex;
    /**
     * Shared cursor: phase 1 uses it as the slot in the current handler, phase 2 as the player
     * inventory slot, and it is reset to 0 at each switch.
     */
    private int slot;
    private int phase;
    /**
     * operations counts costed groups and entities, and matched counts those already in place; the
     * other two counters grow with their problem kinds.
     */
    private long operations, matched, obstructions, unresolved;
    /**
     * Set whenever a needed position or container lies in an unloaded area, so the snapshot can
     * report it is incomplete.
     */
    private boolean unavailable;

    private com.norlavio.neoforge.material.MaterialSnapshot result;

    public MaterialInspection(net.minecraft.class_3222 player,
            com.norlavio.neoforge.schematic.SchematicData data,
            com.norlavio.core.PlacementTransform transform, MaterialOptions options) {
        // Inspection with no predecessor entities.
        this(player, data, transform, options, null);
    }

    public MaterialInspection(net.minecraft.class_3222 player,
            com.norlavio.neoforge.schematic.SchematicData data,
            com.norlavio.core.PlacementTransform transform, MaterialOptions options, UUID predecessor) {
        this(player, data, transform, options, predecessor == null ? Set.of() : Set.of(predecessor), true);
    }

    /**
     * Must be called where method_18854 passes, or it throws with the server-thread message.
     * bounds is moved into world space here so container distance checks in phase 1 can compare
     * world positions directly. Manual entries contributed by blocks are collected at once, and
     * entity-driven ones are appended during phase 4.
     */
    public MaterialInspection(net.minecraft.class_3222 player, SchematicData data, PlacementTransform transform,
            MaterialOptions options, Set<UUID> predecessors, boolean ancestry) {
        if (!player.method_51469().method_8503().method_18854())
            throw new IllegalStateException("Inspection must run on server thread");
        this.predecessors = Set.copyOf(predecessors);
        this.player = player;
        this.level = player.method_51469();
        this.data = data;
        this.transform = transform;
        this.options = options;
        this.bounds = data.bounds().transformed(transform);
        this.chunks = LoadedChunks.iterator(level);
        entities = data.entities();
        manualMobs.addAll(EntityCosts.manualBlocks(data, transform));
    }

    public boolean done() {
        return result != null;
    }

    /**
     * Progress counter for the block phase, to be read against total(); it stays equal to total
     * during the later phases.
     */
    public int checked() {
        return cellIndex;
    }

    public int total() {
        return data.cells().size();
    }

    public com.norlavio.neoforge.material.MaterialSnapshot result() {
        if (!done())
            throw new IllegalStateException("Snapshot not finished");
        return result;
    }

    /**
     * Each loop pass does one unit of work and stops after budget passes, once done, or once
     * System.nanoTime passes deadline. A phase switch uses a pass too: with budget 100 and 30
     * cells left, 30 cells are inspected, one pass moves to phase 4, and 69 entity passes may
     * follow. The guard throws if the thread check fails or the player's level differs from the
     * one captured at construction.
     */
    public void tick(long deadline, int budget) {
        if (!player.method_51469().method_8503().method_18854() || player.method_51469() != level)
            throw new IllegalStateException("Inspection context changed");
        // Phases: 0 blocks, 4 entities, 1 nearby containers, 2 player inventory, then finish.
        for (int i = 0; i < budget && !done() && System.nanoTime() < deadline; i++)
            switch (phase) {
                case 0 -> {
                    if (cellIndex == data.cells().size()) {
                        phase = 4;
                        break;
                    }
                    inspect(data.cells().get(cellIndex++));
                }
                case 4 -> {
                    if (entityIndex == entities.size()) {
                        // INVENTORY mode skips the container scan and goes straight to the
                        // player's slots.
                        phase = options.mode() == MaterialOptions.SourceMode.INVENTORY ? 2 : 1;
                        slot = 0;
                        break;
                    }
                    inspectEntity(entities.get(entityIndex++));
                }
                case 1 -> scanSupply();
                case 2 -> {
                    // CONTAINERS mode skips the inventory; otherwise slots 0 to 35 are read, the
                    // same range MaterialOptions allows for protectedSlots.
                    if (options.mode() == MaterialOptions.SourceMode.CONTAINERS || slot == 36) {
                        phase = 3;
                        break;
                    }
                    int current = slot++;
                    if (!options.protectedSlots().contains(current))
                        stock(player.method_31548().method_5438(current));
                }
                // Phase 3 reaches here; finish sets result, so done() ends the loop.
                default -> finish();
            }
    }

    /**
     * Costs one placement group, but only when it is reached through its anchor cell, so a
     * multi-cell group is counted once. Member errors are deduplicated by message in reported.
     */
    private void inspect(SchematicData.Cell cell) {
        if (SchematicData.empty(cell.state()))
            return;
        PlacementCosts.Group group = PlacementCosts.resolve(data, cell, level.method_30349());
        if (!group.anchor().equals(cell.position()))
            return;
        operations++;
        boolean same = true, blocked = false, loaded = true;
        Set<String> reported = new HashSet<>();
        // -1 marks a multi-member group; only single-member groups get a per-cell item count from
        // PlacementCosts.additionalItems.
        int baseItems = -1;
        boolean suppliedWater = false;
        boolean suppliedLava = false;
        for (var local : group.members()) {
            var pos = world(local);
            // An unloaded member cannot match, but the group's ingredients are still added to
            // needed further down.
            if (!loaded(pos)) {
                loaded = false;
                unavailable = true;
                problem(pos, "unloaded");
                continue;
            }
            var desired = states.computeIfAbsent(((SectionCells) data.cells()).stateAt(local),
                    state -> BlockTransforms.apply(state, transform, false));
            // A state that cannot be transformed makes the group incomplete rather than stopping
            // the scan.
            if (desired == null) {
                loaded = false;
                problem(pos, "incomplete_group");
                continue;
            }
            var actual = level.method_8320(pos);
            boolean equal = PaidWorld.matches(actual, desired);
            var member = data.cells().get(((SectionCells) data.cells()).indexAt(local));
            try {
                var repairData = SavedBlockData.select(member, data.dataVersion(), transform, false,
                        level.method_30349());
                SavedBlockData.prepare(desired, pos, repairData, level.method_30349());
                equal &= SavedBlockData.configurationMatches(level, pos, desired, repairData, transform);
                if (SavedBlockData.requiresOperator(repairData) && !player.method_7338()) {
                    blocked = true;
                    problem(pos, "denied");
                }
            } catch (IllegalArgumentException error) {
                equal = false;
                // Objects.toString maps a null message to "", so messageless errors are
                // deduplicated as one.
                if (reported.add(Objects.toString(error.getMessage(), ""))) {
                    unresolved++;
                    problem(pos, error.getMessage());
                }
            }
            if (group.members().size() == 1) {
                baseItems = PlacementCosts.additionalItems(desired, actual);
                // Records whether the existing fluid is of the two kinds checked in the cost loop,
                // so the matching bucket cost can be dropped to zero.
                suppliedWater = actual.method_26227().method_15771()
                        && actual.method_26227().method_15772() == net.minecraft.class_3612.field_15910;
                suppliedLava = actual.method_26227().method_15771()
                        && actual.method_26227().method_15772() == net.minecraft.class_3612.field_15908;
            }
            same &= equal;
            // A mismatched member counts as an obstruction when actual fails method_45474 and, for
            // single-member groups, also passes method_31709; multi-member groups skip that second
            // test.
            if (!equal && !actual.method_45474() && (baseItems < 0 || actual.method_31709()))
                blocked = true;
            if (!level.method_8505(player, pos)) {
                blocked = true;
                problem(pos, "denied");
            }
        }
        // The group-level issue is reported unless a member already raised the same message.
        if (!group.resolved() && !reported.contains(group.issue())) {
            unresolved++;
            problem(world(cell.position()), group.issue());
        }
        // Needs nothing only when every member is loaded, equal, and the group resolved; a blocked
        // group still adds its ingredients below.
        if (loaded && same && group.resolved()) {
            matched++;
            return;
        }
        if (blocked) {
            obstructions++;
            problem(world(cell.position()), "obstruction");
        }
        for (var cost : group.ingredients()) {
            int count = cost.count();
            // Bucket costs become 0 when that fluid is already present, and the block's own item
            // uses baseItems. For example, cost 4 with baseItems 1 gives 1. Math::addExact throws
            // ArithmeticException if a total overflows a long.
            if (cost.item() == net.minecraft.class_1802.field_8705 && suppliedWater
                    || cost.item() == net.minecraft.class_1802.field_8187 && suppliedLava)
                count = 0;
            else if (cost.item() == cell.state().method_26204().method_8389()
                    && baseItems >= 0)
                count = baseItems;
            // Zero counts are skipped, so neededItems only holds items with a positive need.
            if (count > 0) {
                needed.merge(cost.key(), (long) count, Math::addExact);
                neededItems.add(cost.item());
            }
        }
    }

    private void inspectEntity(net.minecraft.class_2487 wrapper) {
        // Defaults to the placement anchor so problems still have a position when reading the
        // saved position throws.
        var pos = new net.minecraft.class_2338(transform.anchor().x(), transform.anchor().y(), transform.anchor().z());
        try {
            pos = net.minecraft.class_2338.method_49638(SavedEntityData
                    .point(SavedEntityData.position(Nbt.list(wrapper, "pos", 6)), transform));
            var selected = EntityCosts.resolve(level, wrapper, data.dataVersion(), transform);
            manualMobs.addAll(selected.manual());
            // Caps collected manual entries at 4096; the exception is caught below and reported as
            // unresolved "entity_memory".
            if (manualMobs.size() > 4096)
                throw new IllegalArgumentException("entity_memory");
            // A null entry leaves only manual work, so nothing is costed or counted.
            if (selected.entry() == null)
                return;
            operations++;
            if (PaidEntities.adoptedWithAncestors(level, selected.entry(), predecessors)) {
                matched++;
                return;
            }
            for (var cost : selected.entry().costs()) {
                needed.merge(cost.key(), (long) cost.count(), Math::addExact);
                neededItems.add(cost.item());
            }
            // May throw PaidWorld.Wait; a "chunks" reason means unloaded, and any other reason
            // counts as an obstruction.
            PaidEntities.inspect(level, player, selected.entry());
        } catch (PaidWorld.Wait wait) {
            if (wait.reason.equals("chunks")) {
                unavailable = true;
                problem(pos, "unloaded");
            } else {
                obstructions++;
                problem(pos, wait.reason);
            }
        } catch (IllegalArgumentException error) {
            unresolved++;
            problem(pos, error.getMessage());
        }
    }

    /**
     * Does one step: reads one slot of the current handler, else checks one candidate position,
     * else opens the next chunk. Exhausting the chunks moves to phase 2.
     */
    private void scanSupply() {
        if (handler != null) {
            if (!loaded(handlerPos)) {
                unavailable = true;
                handler = null;
                return;
            }
            if (slot >= handler.getSlots()) {
                handler = null;
                return;
            }
            int index = slot++;
            var stack = handler.getStackInSlot(index).method_7972();
            if (!stack.method_7960() && neededItems.contains(stack.method_7909())) {
                // Per the exception below, the extraction is only simulated; if the slot differs
                // afterwards, the scan throws instead of counting possibly moved items.
                var offered = handler.extractItem(index, stack.method_7947(), true);
                if (!net.minecraft.class_1799.method_7973(stack, handler.getStackInSlot(index)))
                    throw new IllegalStateException(
                            "Inventory provider changed a slot during simulated extraction");
                // Counts a stack only when something would be offered and it matches the slot's
                // item and components; the amount is also capped by handler.distinctAmount with
                // countedViews.
                if (!offered.method_7960() && net.minecraft.class_1799.method_31577(stack, offered))
                    stock(stack.method_46651(Math.min(stack.method_7947(),
                            handler.distinctAmount(index, countedViews))));
            }
            return;
        }
        if (candidates.hasNext()) {
            candidate(candidates.next());
            return;
        }
        if (!chunks.hasNext()) {
            phase = 2;
            slot = 0;
            return;
        }
        var chunk = new net.minecraft.class_1923(chunks.next());
        // Skips chunks whose edge coordinates lie more than 10 blocks outside bounds on x or z.
        // With bounds.min().x() at 100, the threshold is 90.
        if (chunk.method_8327() < bounds.min().x() - 10L || chunk.method_8326() > bounds.max().x() + 10L
                || chunk.method_8329() < bounds.min().z() - 10L || chunk.method_8328() > bounds.max().z() + 10L)
            return;
        var worldChunk = level.method_14178().method_21730(chunk.field_9181, chunk.field_9180);
        if (worldChunk != null)
            candidates = List.copyOf(worldChunk.method_12214().keySet()).iterator();
    }

    private void candidate(net.minecraft.class_2338 pos) {
        if (!bounds.withinDistance(grid(pos), 10) || !loaded(pos))
            return;
        var state = level.method_8320(pos);
        var entity = level.method_8321(pos);
        // Positions with no block entity, or one of type class_2611, are ignored without a sources
        // entry.
        if (entity == null || entity instanceof net.minecraft.class_2611)
            return;
        List<net.minecraft.class_2338> positions = new ArrayList<>();
        positions.add(pos);
        var identity = pos;
        // Paired chests: the other half must be loaded and agree in block, the paired type
        // property and the shared property, or the position is listed as unavailable.
        if (state.method_26204() instanceof net.minecraft.class_2281
                && state.method_11654(net.minecraft.class_2281.field_10770) != net.minecraft.class_2745.field_12569) {
            var other = pos.method_10093(net.minecraft.class_2281.method_9758(state));
            if (!loaded(other)) {
                unavailable = true;
                source(pos, state, false, "unloaded");
                return;
            }
            var mate = level.method_8320(other);
            if (mate.method_26204() != state.method_26204()
                    || mate.method_11654(net.minecraft.class_2281.field_10770) != state
                            .method_11654(net.minecraft.class_2281.field_10770).method_11824()
                    || mate.method_11654(net.minecraft.class_2281.field_10768) != state
                            .method_11654(net.minecraft.class_2281.field_10768)) {
                source(pos, state, false, "unavailable");
                return;
            }
            positions.add(other);
            // Both halves map to the smaller position by compareTo, so whichever half is met
            // second is skipped through seenChests.
            identity = pos.method_10265(other) <= 0 ? pos : other;
            if (!seenChests.add(identity))
                return;
        }
        String reason = "";
        // Checks each part in priority order: excluded, then destination, then unopened_loot, then
        // denied. The first part with a reason ends the loop.
        for (var part : positions) {
            var be = level.method_8321(part);
            if (options.excluded().contains(part) || options.excluded().contains(identity))
                reason = "excluded";
            else if (replaced(part))
                reason = "destination";
            else if (be instanceof net.minecraft.class_2621 loot && loot.method_54869() != null)
                reason = "unopened_loot";
            else if (!level.method_8505(player, part)
                    || Events.post(new SupplyAccessEvent(player, part)).isCanceled()
                    || be instanceof net.minecraft.class_2624 menu && !menu.method_17489(player))
                reason = "denied";
            if (!reason.isEmpty())
                break;
        }
        if (!reason.isEmpty()) {
            source(identity, state, false, reason);
            return;
        }
        // Access side defaults to class_2350.field_11036 unless options.sides names one for this
        // container.
        var side = options.sides().getOrDefault(identity, net.minecraft.class_2350.field_11036);
        var found = Inventories.block(level, pos, state, entity, side);
        // A block with no inventory records nothing in sources.
        if (found == null)
            return;
        // An inventory already reached from another block is listed as "shared" and not scanned
        // again.
        if (!seenHandlers.add(found.identity())) {
            source(identity, state, false, "shared");
            return;
        }
        source(identity, state, true, "");
        // The following scanSupply steps read this handler from slot 0.
        handler = found;
        handlerPos = pos;
        slot = 0;
    }

    // Maps a world position back into schematic space and reports whether the build would change it.
    private boolean replaced(net.minecraft.class_2338 pos) {
        int x = pos.method_10263() - transform.anchor().x();
        int y = pos.method_10264() - transform.anchor().y();
        int z = pos.method_10260() - transform.anchor().z();
        // Each quarter turn maps (x, z) to (z, -x): offset (2, 0, 5) with one turn becomes (5, 0,
        // -2). Mirroring is applied after rotation.
        for (int i = 0; i < transform.quarterTurns(); i++) {
            int old = x;
            x = z;
            z = -old;
        }
        if (transform.mirrorX())
            x = -x;
        if (transform.mirrorZ())
            z = -z;
        var intended = ((SectionCells) data.cells()).stateAt(new net.minecraft.class_2338(x, y, z));
        // True only for a non-null schematic state that fails method_26215 and whose transformed
        // form differs from the current world state.
        return intended != null && !intended.method_26215() && !states.computeIfAbsent(intended,
                state -> BlockTransforms.apply(state, transform, false)).equals(level.method_8320(pos));
    }

    private void stock(net.minecraft.class_1799 stack) {
        if (stack.method_7960() || !neededItems.contains(stack.method_7909()))
            return;
        ItemKey key;
        try {
            key = ItemKey.of(stack, level.method_30349());
        } catch (IllegalArgumentException tooLarge) {
            return;
        }
        // Supply is counted only for exact keys the build needs.
        if (needed.containsKey(key))
            available.merge(key, (long) stack.method_7947(), Math::addExact);
    }

    /**
     * Converts the totals into rows: fulfilled is min(need, have) and missing is need minus
     * fulfilled. With need 64 and have 100, fulfilled is 64 and missing is 0.
     */
    private void finish() {
        List<MaterialSnapshot.Row> rows = new ArrayList<>();
        for (var entry : needed.entrySet()) {
            long have = available.getOrDefault(entry.getKey(), 0L);
            long fulfilled = Math.min(entry.getValue(), have);
            rows.add(new MaterialSnapshot.Row(entry.getKey(), entry.getValue(), have, fulfilled,
                    entry.getValue() - fulfilled));
        }
        // Sorted by sortKey so rows come out in a fixed order rather than HashMap order.
        rows.sort(Comparator.comparing(row -> row.key().sortKey()));
        result = new com.norlavio.neoforge.material.MaterialSnapshot(rows, sources, problems, operations, matched,
                obstructions, unresolved, unavailable, manualMobs);
    }

    /**
     * All three checks must pass: the position passes method_31606 and method_11952, and
     * method_21730 returns a chunk for it.
     */
    private boolean loaded(net.minecraft.class_2338 pos) {
        return !level.method_31606(pos) && level.method_8621().method_11952(pos) && level.method_14178()
                .method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) != null;
    }

    /**
     * Maps a schematic-space position to world space through the placement transform.
     */
    private net.minecraft.class_2338 world(net.minecraft.class_2338 pos) {
        var t = transform.apply(grid(pos));
        return new net.minecraft.class_2338(t.x(), t.y(), t.z());
    }

    private static com.norlavio.core.GridPos grid(net.minecraft.class_2338 pos) {
        return new com.norlavio.core.GridPos(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private void problem(net.minecraft.class_2338 pos, String key) {
        // Keeps at most 256 problems; later ones are dropped while the counters keep growing.
        if (problems.size() < 256)
            problems.add(new MaterialSnapshot.Problem(pos, key));
    }

    private void source(net.minecraft.class_2338 pos, net.minecraft.class_2680 state, boolean included, String reason) {
        sources.add(new MaterialSnapshot.Source(pos,
                net.minecraft.class_7923.field_41175.method_10221(state.method_26204()), included, reason));
    }
}
