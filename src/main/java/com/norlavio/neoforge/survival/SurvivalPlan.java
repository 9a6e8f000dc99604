/*
 * Holds a compiled build plan: a schematic frozen with its selected block data, the placement
 * transform, and a numbered list of operations. Operations below anchors.length each place one
 * block group. Each such group takes its anchor cell index from anchors and a shared
 * offset-and-cost template from recipes; higher numbers address entities in order. The Compiler
 * builds the plan over many ticks within a time and step budget, handling cells first, then
 * entities, and only then creating the plan. Lookups cast the cell list to SectionCells, so the
 * schematic must use that cell storage.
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

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SurvivalPlan {
    public String restartKey = "";
    public final UUID printerNamespace;
    public final SchematicData data;
    public final PlacementTransform transform;
    public final MaterialOptions options;
    /**
     * These are parallel arrays indexed by block operation. anchors holds the index of the group's
     * anchor cell in data.cells(), and recipes holds the index of its template.
     */
    public final int[] anchors, recipes;
    public final List<Template> templates;
    public final List<EntityCosts.Entry> entities;
    public final List<EntityCosts.Manual> manualMobs;
    /**
     * Both sets gather the keys and items of every template cost and entity cost; manual mob
     * entries add nothing to them.
     */
    public final Set<ItemKey> requirements;
    public final Set<Item> materialItems;
    /**
     * Caches each schematic state's transformed form by identity, so each distinct state is
     * transformed only once.
     */
    private final Map<BlockState,BlockState> states=new IdentityHashMap<>();
    private Set<String> ruleTargets;

    /**
     * Offsets are relative to the group's anchor. Storing immutable copies keeps equality and
     * hashing stable, which the Compiler needs because it deduplicates templates as map keys.
     */
    public record Template(List<BlockPos> offsets, List<PlacementCosts.Ingredient> costs) {
        public Template { offsets=offsets.stream().map(BlockPos::immutable).toList(); costs=List.copyOf(costs); }
    }

    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes, List<Template> templates) { this(data,transform,options,anchors,recipes,templates,List.of(),List.of()); }
    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes, List<Template> templates, List<EntityCosts.Entry> entities, List<EntityCosts.Manual> manualMobs) { this(data,transform,options,anchors,recipes,templates,entities,manualMobs,null); }
    public SurvivalPlan(SchematicData data, PlacementTransform transform, MaterialOptions options, int[] anchors, int[] recipes, List<Template> templates, List<EntityCosts.Entry> entities, List<EntityCosts.Manual> manualMobs, UUID printerNamespace) {
        this.printerNamespace=printerNamespace;this.data=data;this.transform=transform;this.options=options;this.anchors=anchors.clone();this.recipes=recipes.clone();this.templates=List.copyOf(templates);
        this.entities=List.copyOf(entities); this.manualMobs=List.copyOf(manualMobs); if (entities.size()>4096||manualMobs.size()>4096) throw new IllegalArgumentException("entity_memory");
        var keys=new HashSet<ItemKey>(); var items=new HashSet<Item>();
        for (var template:templates) for (var cost:template.costs()) { keys.add(cost.key()); items.add(cost.item()); }
        for (var entity:entities) for (var cost:entity.costs()) { keys.add(cost.key()); items.add(cost.item()); }
        requirements=Set.copyOf(keys); materialItems=Set.copyOf(items);
        if (anchors.length!=recipes.length) throw new IllegalArgumentException("Invalid operation index");
    }
    /**
     * Computed on the first call and then reused. Each distinct block adds its block target and,
     * if it has a block entity, the type of a freshly created block entity. An
     * IllegalArgumentException from that step leaves only the block target. Every entity graph
     * node whose type resolves adds an entity target.
     */
    public synchronized Set<String> ruleTargets() {
        if (ruleTargets==null) { var targets=new HashSet<String>(); var blocks=new HashSet<Block>();
            for (SchematicData.Cell cell:data.cells()) { BlockState state=cell.state(); if (!blocks.add(state.getBlock())) continue;
                targets.add(SchematicRules.blockTarget(state.getBlock()));
                if (state.hasBlockEntity()) try { targets.add(SchematicRules.blockEntityTarget(SavedBlockData.fresh(state,BlockPos.ZERO).getType())); } catch (IllegalArgumentException ignored) {}
            }
            for (EntityCosts.Entry entity:entities) for (var node:EntityGraphs.nodes(entity.data())) Port26.entityType(node).ifPresent(type->targets.add(SchematicRules.entityTarget(type)));
            ruleTargets=Set.copyOf(targets);
        }
        return ruleTargets;
    }
    /**
     * Operation count; addExact throws instead of wrapping on overflow.
     */
    public int size() { return Math.addExact(anchors.length,entities.size()); }
    public boolean entityOperation(int operation) { return operation>=anchors.length; }
    /**
     * Entity operations follow block operations: with 10 anchors, operation 12 maps to
     * entities.get(2).
     */
    public EntityCosts.Entry entity(int operation) { return entities.get(operation-anchors.length); }
    public CompoundTag entityData(int operation, UUID job) {
        // The name-based UUID comes from the job id, or from the printer namespace plus the
        // transform anchor when a namespace is set, followed by the entity ordinal. The same
        // operation therefore gets the same id each time.
        UUID operationId=UUID.nameUUIDFromBytes((String.valueOf(printerNamespace==null?job:printerNamespace+":"+transform.anchor())+":entity:"+(operation-anchors.length)).getBytes(StandardCharsets.UTF_8));
        return EntityGraphs.identify(entity(operation).data(),operationId,job,operation);
    }
    public List<Cell> cells(int operation) {
        if (entityOperation(operation)) return List.of();
        // The anchor is in schematic-local coordinates; each template offset is added to it before
        // the transform maps it to world coordinates.
        BlockPos anchor=data.cells().get(anchors[operation]).position();
        var result=new ArrayList<Cell>();
        for (BlockPos offset:templates.get(recipes[operation]).offsets()) {
            BlockPos local=anchor.offset(offset); BlockState raw=((SectionCells)data.cells()).stateAt(local);
            // A member absent from the cell storage throws here rather than producing a partial
            // group.
            if (raw==null) throw new IllegalStateException("Missing frozen group member");
            GridPos p=transform.apply(new GridPos(local.getX(),local.getY(),local.getZ()));
            SchematicData.Cell saved=data.cells().get(((SectionCells)data.cells()).indexAt(local));
            // Saved block data is attached only to cells that carry it, and states go through the
            // transform cache.
            result.add(new Cell(new BlockPos(p.x(),p.y(),p.z()),states.computeIfAbsent(raw,s->BlockTransforms.apply(s,transform,false)),saved.hasSavedData()?saved.data():null));
        }
        return result;
    }
    public List<PlacementCosts.Ingredient> costs(int operation) { return entityOperation(operation)?entity(operation).costs():templates.get(recipes[operation]).costs(); }
    public GridBounds bounds() { return data.bounds().transformed(transform); }
    public BlockState stateAt(BlockPos world) {
        // Map a world position back into schematic-local coordinates
        GridPos origin=transform.anchor(); int x=world.getX()-origin.x(), z=world.getZ()-origin.z();
        // Undoes each quarter turn by mapping (x, z) to (z, -x). For example, with one turn, x=3,
        // z=5 becomes x=5, z=-3.
        for (int turn=0;turn<transform.quarterTurns();turn++) { int old=x; x=z; z=-old; }
        // Mirrors are undone after the rotation; Y is only shifted by the anchor.
        if (transform.mirrorX()) x=-x; if (transform.mirrorZ()) z=-z;
        BlockState raw=((SectionCells)data.cells()).stateAt(new BlockPos(x,world.getY()-origin.y(),z));
        // Positions outside the schematic yield null.
        return raw==null?null:states.computeIfAbsent(raw,s->BlockTransforms.apply(s,transform,false));
    }
    public record Cell(BlockPos pos, BlockState state, CompoundTag data) {}
    /**
     * Callers tick repeatedly until done is true, then take result. All cells are scanned before
     * any entity is resolved.
     */
    public static final class Compiler {
        private final SchematicData data; private final PlacementTransform transform; private final MaterialOptions options; private final int groupLimit;
        private final IntArrayList anchors=new IntArrayList(), recipes=new IntArrayList();
        private final Map<Template,Integer> templates=new LinkedHashMap<>(); private final Map<BlockPos,CompoundTag> configured=new HashMap<>();
        /**
         * claimed marks cell indexes already taken by a group, and nonAir counts non-empty cells
         * so the final check can require every one to be claimed. index is the next cell to scan.
         */
        private final BitSet claimed=new BitSet(); private int nonAir,index; private SurvivalPlan result;
        private final HolderLookup.Provider registries; private ServerLevel level; private final List<CompoundTag> rawEntities; private final List<EntityCosts.Entry> entities=new ArrayList<>();
        private final List<EntityCosts.Manual> manualMobs=new ArrayList<>(); private int entityIndex; private long entityBytes;
        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit) { this(data,transform,options,groupLimit,RegistryAccess.EMPTY); }
        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit, HolderLookup.Provider registries) { this.data=data; this.transform=transform; this.options=options; this.groupLimit=groupLimit; this.registries=registries; rawEntities=data.entities(); manualMobs.addAll(EntityCosts.manualBlocks(data,transform)); }
        public Compiler(SchematicData data, PlacementTransform transform, MaterialOptions options, int groupLimit, ServerLevel level) {
            this(data,transform,options,groupLimit,level.registryAccess());
            // Only this constructor sets a level, which entity resolution requires.
            this.level=level;
        }
        public boolean done() { return result!=null; }
        public SurvivalPlan result() { if (result==null) throw new IllegalStateException("Plan not compiled"); return result; }
        /**
         * deadline is a System.nanoTime value, and budget separately caps the cell loop and the
         * entity loop within one call.
         */
        public void tick(long deadline, int budget) {
            for (int steps=0;steps<budget&&index<data.cells().size()&&System.nanoTime()<deadline;steps++) {
                int sourceIndex=index++; SchematicData.Cell cell=data.cells().get(sourceIndex);
                if (SchematicData.empty(cell.state())) continue;
                // Block data is selected for every non-empty cell that has it, including
                // non-anchor members, so the frozen schematic carries it for the whole group.
                nonAir++; if (cell.hasSavedData()) configured.put(cell.position(),SavedBlockData.select(cell,data.dataVersion(),transform,false,registries));
                PlacementCosts.Group group=PlacementCosts.resolve(data,cell,registries); if (!group.resolved()) throw new IllegalArgumentException(group.issue());
                // Only the anchor cell builds a group; other members are claimed when their anchor
                // is scanned, whether that happens earlier or later.
                if (!group.anchor().equals(cell.position())) continue;
                // Groups must be non-empty, no larger than groupLimit, and free of duplicate
                // members.
                if (group.members().isEmpty()||group.members().size()>groupLimit||new HashSet<>(group.members()).size()!=group.members().size()) throw new IllegalArgumentException("group_limit");
                var offsets=new ArrayList<BlockPos>();
                // Each member must be a non-empty cell that no other group has claimed; its offset
                // is stored relative to the anchor.
                for (BlockPos member:group.members()) { BlockState state=((SectionCells)data.cells()).stateAt(member); if (state==null||SchematicData.empty(state)) throw new IllegalArgumentException("incomplete_group"); int memberIndex=((SectionCells)data.cells()).indexAt(member); if (claimed.get(memberIndex)) throw new IllegalArgumentException("overlapping_groups"); claimed.set(memberIndex); offsets.add(member.subtract(group.anchor())); }
                // Equal templates share one index. The first distinct template gets 0 and the next
                // gets 1, and a later repeat of the first gets 0 again.
                if (!offsets.contains(BlockPos.ZERO)) throw new IllegalArgumentException("incomplete_group"); var template=new Template(offsets,group.ingredients()); int recipe=templates.computeIfAbsent(template,key->templates.size());
                anchors.add(sourceIndex); recipes.add(recipe);
            }
            if (index==data.cells().size()) {
                // A schematic with entities fails without a level. Each kept entry adds its data
                // size, plus its components' size and 64 bytes per cost, and compilation fails
                // past 256 MiB.
                for (int step=0;step<budget&&entityIndex<rawEntities.size()&&System.nanoTime()<deadline;step++) { if (level==null) throw new IllegalArgumentException("entities"); var selected=EntityCosts.resolve(level,rawEntities.get(entityIndex++),data.dataVersion(),transform); if (selected.entry()!=null) { entityBytes+=selected.entry().data().sizeInBytes(); for (var cost:selected.entry().costs()) entityBytes+=cost.key().components().sizeInBytes()+64L; if (entityBytes>268435456L) throw new IllegalArgumentException("entity_memory"); entities.add(selected.entry()); } manualMobs.addAll(selected.manual()); if (manualMobs.size()>4096) throw new IllegalArgumentException("entity_memory"); }
                // Returns until all entities are resolved. Since members are checked to be
                // non-empty, equal counts then mean every non-empty cell belongs to a group.
                if (entityIndex<rawEntities.size()) return; if (claimed.cardinality()!=nonAir) throw new IllegalArgumentException("incomplete_group");
                // The frozen schematic keeps the bounds, swaps in the selected block data, drops
                // raw entities, and stamps the running game's data version.
                SchematicData frozen=new SchematicData(data.bounds(),((SectionCells)data.cells()).withData(configured),List.of(),SharedConstants.getCurrentVersion().dataVersion().version());
                // Setting result makes done true; plans built on this path have no printer
                // namespace.
                result=new SurvivalPlan(frozen,transform,options,anchors.toIntArray(),recipes.toIntArray(),new ArrayList<>(templates.keySet()),entities,manualMobs);
            }
        }
    }
}
