/*
 * Turns a schematic into numbered placement operations for survival printing. Compiler walks the
 * cells across budgeted ticks and groups each non-empty cell with the members
 * PlacementCosts.resolve reports. It records one operation per group anchor, with a shared
 * Template of relative offsets and ingredient costs. After the cells it resolves the schematic's
 * entities, then freezes the cells with their chosen saved data and builds the plan. In the plan,
 * operations below anchors.length are block groups and the rest index into entities. cells, costs
 * and entityData branch on that split, and transformed states are cached per raw state.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.schematic.BlockTransforms;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.schematic.SectionCells;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5455;
import net.minecraft.class_7225;

public final class SurvivalPlan {
    /**
     * Used as a map key in Compiler, so equal groups share one recipe; both lists are stored as
     * unmodifiable lists.
     */
    public record Template(List<class_2338> offsets, List<PlacementCosts.Ingredient> costs) {
        public Template { offsets = offsets.stream().map(class_2338::method_10062).toList(); costs = List.copyOf(costs); }
    }
    public String restartKey = "";

    /**
     * When null, entity ids in entityData come from the job id; otherwise from this namespace plus
     * the transform anchor.
     */
    public final UUID printerNamespace;
    public final SchematicData data; public final PlacementTransform transform; public final MaterialOptions options;
    /**
     * anchors[i] is the source cell index of operation i's group anchor and recipes[i] its
     * template index; the two arrays must be the same length.
     */
    public final int[] anchors; public final int[] recipes; public final List<Template> templates;
    public final List<EntityCosts.Entry> entities; public final List<EntityCosts.Manual> manualMobs;
    /**
     * Union of ingredient keys and items over all templates and entity entries; manual mobs add
     * none.
     */
    public final Set<ItemKey> requirements; public final Set<class_1792> materialItems;
    /**
     * Identity-keyed cache from raw schematic state to transformed state, shared by cells and
     * stateAt.
     */
    private final Map<class_2680, class_2680> states = new IdentityHashMap<>(); private Set<String> ruleTargets;

    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes,
                        List<Template> templates) {
        this(data, transform, options, anchors, recipes, templates, List.of(), List.of());
    }

    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes,
                        List<Template> templates, List<EntityCosts.Entry> entities, List<EntityCosts.Manual> manualMobs) {
        this(data, transform, options, anchors, recipes, templates, entities, manualMobs, null);
    }

    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes,
                        List<Template> templates, List<EntityCosts.Entry> entities, List<EntityCosts.Manual> manualMobs, UUID printerNamespace) {
        this.printerNamespace = printerNamespace;
        this.data = data; this.transform = transform; this.options = options;
        // Copies, so later changes to the caller's arrays or lists don't reach the plan.
        this.anchors = anchors.clone(); this.recipes = recipes.clone(); this.templates = List.copyOf(templates);
        this.entities = List.copyOf(entities); this.manualMobs = List.copyOf(manualMobs);
        if (entities.size() > 4096 || manualMobs.size() > 4096) throw new IllegalArgumentException("entity_memory");
        var keys = new HashSet<ItemKey>(); var items = new HashSet<class_1792>();
        for (var template : templates) for (var cost : template.costs()) { keys.add(cost.key()); items.add(cost.item()); }
        for (var entity : entities) for (var cost : entity.costs()) { keys.add(cost.key()); items.add(cost.item()); }
        this.requirements = Set.copyOf(keys); this.materialItems = Set.copyOf(items);
        if (anchors.length != recipes.length) throw new IllegalArgumentException("Invalid operation index");
    }

    /**
     * Built once on first call and then reused; synchronized so concurrent first calls don't race
     * on the field.
     */
    public synchronized Set<String> ruleTargets() {
        if (ruleTargets == null) {
            var targets = new HashSet<String>(); var blocks = new HashSet<class_2248>();
            for (var cell : data.cells()) {
                var state = cell.state();
                // Each distinct block is handled once, from the first cell that uses it.
                if (!blocks.add(state.method_26204())) continue;
                targets.add(SchematicRules.blockTarget(state.method_26204()));
                // If the fresh block data or its target throws IllegalArgumentException, that
                // block just adds no block-entity target.
                if (state.method_31709()) try { targets.add(SchematicRules.blockEntityTarget(
                        SavedBlockData.fresh(state, class_2338.field_10980).method_11017())); } catch (IllegalArgumentException ignored) {}
            }
            // Entity nodes whose type Port26.entityType cannot resolve are skipped.
            for (var entity : entities) EntityGraphs.nodes(entity.data()).forEach(node -> Port26.entityType(node)
                    .ifPresent(type -> targets.add(SchematicRules.entityTarget(type))));
            ruleTargets = Set.copyOf(targets);
        }
        return ruleTargets;
    }
    /**
     * addExact throws on int overflow instead of wrapping to a negative count.
     */
    public int size() { return Math.addExact(anchors.length, entities.size()); }
    /**
     * e.g. with 10 block groups, operation 12 is entities.get(2).
     */
    public boolean entityOperation(int operation) { return operation >= anchors.length; }

    public EntityCosts.Entry entity(int operation) { return entities.get(operation - anchors.length); }
    /**
     * Derives a name-based UUID from "<job>:entity:<n>", or "<namespace>:<anchor>:entity:<n>" when
     * a namespace is set, so the same printer and anchor reproduce the same ids.
     */
    public class_2487 entityData(int operation, UUID job) {
        return EntityGraphs.identify(entity(operation).data(), UUID.nameUUIDFromBytes((
                (printerNamespace == null ? job : printerNamespace + ":" + transform.anchor())
                        + ":entity:" + (operation - anchors.length)).getBytes(StandardCharsets.UTF_8)), job, operation);
    }

    /**
     * Each template offset is added to the anchor's schematic position, moved to world space and
     * paired with the transformed state and any saved data.
     */
    public List<Cell> cells(int operation) {
        if (entityOperation(operation)) return List.of();
        var anchor = data.cells().get(anchors[operation]).position(); var result = new ArrayList<Cell>();
        for (var offset : templates.get(recipes[operation]).offsets()) {
            var local = anchor.method_10081(offset); var raw = ((SectionCells) data.cells()).stateAt(local);
            // Compiler only accepts complete groups, so a gap here means the plan and its frozen
            // data disagree.
            if (raw == null) throw new IllegalStateException("Missing frozen group member");
            var world = transform.apply(new GridPos(local.method_10263(), local.method_10264(), local.method_10260()));
            // Saved data comes from the frozen cells, which carry what Compiler selected per
            // position.
            var index = ((SectionCells) data.cells()).indexAt(local); var saved = data.cells().get(index);
            result.add(new Cell(new class_2338(world.x(), world.y(), world.z()),
                    states.computeIfAbsent(raw, state -> BlockTransforms.apply(state, transform, false)),
                    saved.hasSavedData() ? saved.data() : null));
        }
        return result;
    }

    public List<PlacementCosts.Ingredient> costs(int operation) {
        return entityOperation(operation) ? entity(operation).costs() : templates.get(recipes[operation]).costs();
    }
    public GridBounds bounds() { return data.bounds().transformed(transform); }
    public class_2680 stateAt(class_2338 world) {
        // Map the world position back into schematic-local coordinates.
        var origin = transform.anchor(); var x = world.method_10263() - origin.x(); var z = world.method_10260() - origin.z();
        // Each turn maps (x, z) to (z, -x); e.g. one turn takes (3, 5) to (5, -3), and the mirror
        // flags then negate x or z; y is only shifted.
        for (int turn = 0; turn < transform.quarterTurns(); turn++) { int old = x; x = z; z = -old; }
        if (transform.mirrorX()) x = -x; if (transform.mirrorZ()) z = -z;
        var raw = ((SectionCells) data.cells()).stateAt(new class_2338(x, world.method_10264() - origin.y(), z));
        // Positions outside the schematic give null; others go through the same cache as cells.
        return raw == null ? null : states.computeIfAbsent(raw, state -> BlockTransforms.apply(state, transform, false));
    }
    public record Cell(class_2338 pos, class_2680 state, class_2487 data) {}

    /**
     * Meant to be ticked repeatedly until done; index, entityIndex and the growing lists carry
     * progress between calls.
     */
    public static final class Compiler {
        private final SchematicData data; private final PlacementTransform transform; private final MaterialOptions options; private final int groupLimit;
        private final IntArrayList anchors = new IntArrayList(); private final IntArrayList recipes = new IntArrayList();
        private final Map<Template, Integer> templates = new LinkedHashMap<>();
        /**
         * configured maps schematic positions to their selected saved data; claimed marks source
         * cell indexes already taken by a group.
         */
        private final Map<class_2338, class_2487> configured = new HashMap<>(); private final BitSet claimed = new BitSet();
        private int nonAir; private int index; private SurvivalPlan result;
        private final class_7225.class_7874 registries; private class_3218 level; private final List<class_2487> rawEntities;
        private final List<EntityCosts.Entry> entities = new ArrayList<>(); private final List<EntityCosts.Manual> manualMobs = new ArrayList<>();
        private int entityIndex; private long entityBytes;

        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit) {
            // With no level given, any schematic that has entities fails at the entity stage.
            this(data, transform, options, groupLimit, class_5455.field_40585);
        }

        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit,
                        class_7225.class_7874 registries) {
            this.data = data; this.transform = transform; this.options = options; this.groupLimit = groupLimit; this.registries = registries;
            // Manual blocks seed manualMobs before any tick runs.
            rawEntities = data.entities(); manualMobs.addAll(EntityCosts.manualBlocks(data, transform));
        }

        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit, class_3218 level) {
            this(data, transform, options, groupLimit, level.method_30349()); this.level = level;
        }

        public boolean done() { return result != null; }
        public SurvivalPlan result() { if (result == null) throw new IllegalStateException("Plan not compiled"); return result; }

        public void tick(long deadline, int budget) {
            // One cell per step; stops at the budget, the end of the cells or the deadline, and
            // resumes from index next tick.
            for (int steps = 0; steps < budget && index < data.cells().size() && System.nanoTime() < deadline; steps++) {
                int sourceIndex = index++; var cell = data.cells().get(sourceIndex);
                if (SchematicData.empty(cell.state())) continue;
                nonAir++;
                // Collected for every non-empty cell, including members that are not anchors.
                if (cell.hasSavedData()) configured.put(cell.position(),
                        SavedBlockData.select(cell, data.dataVersion(), transform, false, registries));
                var group = PlacementCosts.resolve(data, cell, registries);
                if (!group.resolved()) throw new IllegalArgumentException(group.issue());
                // Non-anchor members are skipped; their anchor's group claims them.
                if (!group.anchor().equals(cell.position())) continue;
                // A group must be non-empty, within groupLimit and free of repeated positions.
                if (group.members().isEmpty() || group.members().size() > groupLimit
                        || new HashSet<>(group.members()).size() != group.members().size())
                    throw new IllegalArgumentException("group_limit");
                var offsets = new ArrayList<class_2338>();
                for (var member : group.members()) {
                    var state = ((SectionCells) data.cells()).stateAt(member);
                    if (state == null || SchematicData.empty(state)) throw new IllegalArgumentException("incomplete_group");
                    int memberIndex = ((SectionCells) data.cells()).indexAt(member);
                    // A cell claimed by two groups fails the compile.
                    if (claimed.get(memberIndex)) throw new IllegalArgumentException("overlapping_groups");
                    claimed.set(memberIndex); offsets.add(member.method_10059(group.anchor()));
                }
                // The anchor itself must be a member, giving the zero offset.
                if (!offsets.contains(class_2338.field_10980)) throw new IllegalArgumentException("incomplete_group");
                var template = new Template(offsets, group.ingredients());
                // An equal template reuses its first index; a new one takes the current size, so
                // recipe numbers follow first-seen order, the same order as templates.keySet()
                // below.
                int recipe = templates.computeIfAbsent(template, ignored -> templates.size());
                anchors.add(sourceIndex); recipes.add(recipe);
            }
            // Entities run only after every cell is done.
            if (index < data.cells().size()) return;
            for (int step = 0; step < budget && entityIndex < rawEntities.size() && System.nanoTime() < deadline; step++) {
                if (level == null) throw new IllegalArgumentException("entities");
                var selected = EntityCosts.resolve(level, rawEntities.get(entityIndex++), data.dataVersion(), transform);
                if (selected.entry() != null) {
                    // The running total adds method_47988 of the entity data and, per cost, of its
                    // key components plus 64, and may not pass 256 MiB.
                    entityBytes += selected.entry().data().method_47988();
                    for (var cost : selected.entry().costs()) entityBytes += cost.key().components().method_47988() + 64L;
                    if (entityBytes > 256L * 1024 * 1024) throw new IllegalArgumentException("entity_memory");
                    entities.add(selected.entry());
                }
                // Manual mobs accumulate even when no entry was selected.
                manualMobs.addAll(selected.manual());
                if (manualMobs.size() > 4096) throw new IllegalArgumentException("entity_memory");
            }
            if (entityIndex < rawEntities.size()) return;
            // Every non-empty cell must belong to some group; if a cell names an anchor that never
            // forms a group, the count falls short and this throws.
            if (claimed.cardinality() != nonAir) throw new IllegalArgumentException("incomplete_group");
            // Entities are dropped from the frozen data because the plan keeps them in its own
            // lists.
            var frozen = new SchematicData(data.bounds(), ((SectionCells) data.cells()).withData(configured), List.of(),
                    class_155.method_16673().comp_4026().comp_4038());
            // Assigned last, so done() turns true only after every check has passed.
            result = new SurvivalPlan(frozen, transform, options, anchors.toIntArray(), recipes.toIntArray(),
                    new ArrayList<>(templates.keySet()), entities, manualMobs);
        }
    }
}
