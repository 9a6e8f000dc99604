/*
 * Converts a survival build plan to and from an NBT compound, along with its material options,
 * costs and manually counted mobs. Writing flattens the plan's cells into per-section arrays of
 * packed local offsets and indices into one shared block-state palette, plus any saved block data
 * keyed by offset. Reading reverses that layout, and checks schema, data version, limits,
 * cross-references and grouping. It throws IllegalArgumentException on the first violation, so a
 * plan is returned only when it passes every check. The cost, list, position and item helpers are
 * shared by both directions.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.PlacementCosts;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SectionCells;
import com.norlavio.neoforge.schematic.VanillaStructureReader;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public final class SurvivalCodec {
    private SurvivalCodec() {}

    /**
     * Emits schema 7 only when a printer namespace is present and schema 6 otherwise, and the
     * reader requires the same pairing. The current data version is stamped so that the reader can
     * refuse plans from other game versions. The cast on the cells assumes the plan data holds a
     * SectionCells instance.
     */
    public static CompoundTag plan(SurvivalPlan plan) {
        CompoundTag root = new CompoundTag();
        root.putString("RestartKey", plan.restartKey);
        root.putInt("Schema", plan.printerNamespace == null ? 6 : 7);
        if (plan.printerNamespace != null) Nbt.putUuid(root, "PrinterNamespace", plan.printerNamespace);
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        GridBounds bounds = plan.data.bounds();
        root.putIntArray("Bounds", new int[]{bounds.min().x(), bounds.min().y(), bounds.min().z(), bounds.max().x(), bounds.max().y(), bounds.max().z()});
        GridPos anchor = plan.transform.anchor();
        root.putIntArray("Anchor", new int[]{anchor.x(), anchor.y(), anchor.z()});
        root.putInt("Turns", plan.transform.quarterTurns());
        root.putBoolean("MirrorX", plan.transform.mirrorX());
        root.putBoolean("MirrorZ", plan.transform.mirrorZ());
        root.put("Options", options(plan.options));

        ListTag palette = new ListTag();
        // Identity keys give one palette entry per distinct BlockState instance, and that palette
        // is shared by every section.
        Map<BlockState, Integer> indices = new IdentityHashMap<>();
        ListTag sections = new ListTag();
        for (SectionCells.Section section : ((SectionCells) plan.data.cells()).sections()) {
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.putIntArray("Base", pos(section.origin()));
            int[] offsets = new int[section.size()];
            int[] states = new int[section.size()];
            ListTag saved = new ListTag();
            for (int i = 0; i < section.size(); i++) {
                SchematicData.Cell cell = section.cell(i);
                BlockPos p = cell.position();
                // Packs the local coordinates as y*256 + z*16 + x, with each part masked to 0..15.
                // For example, position (17, 66, 35) gives 2*256 + 3*16 + 1 = 561.
                offsets[i] = (p.getY() & 15) * 256 + (p.getZ() & 15) * 16 + (p.getX() & 15);
                // The lambda runs before the new key is stored, so indices.size() is the next free
                // index. The first state gets 0, matching its slot in the palette list.
                states[i] = indices.computeIfAbsent(cell.state(), s -> {
                    palette.add(VanillaStructureReader.writeState(s));
                    return indices.size();
                });
                // Only cells with saved data get an entry, tied back to their cell by the same
                // packed offset.
                if (cell.hasSavedData()) {
                    CompoundTag entry = new CompoundTag();
                    entry.putInt("Offset", offsets[i]);
                    entry.put("Data", cell.data());
                    saved.add(entry);
                }
            }
            sectionTag.putIntArray("Offsets", offsets);
            sectionTag.putIntArray("States", states);
            sectionTag.put("BlockData", saved);
            sections.add(sectionTag);
        }
        root.put("Palette", palette);
        root.put("Sections", sections);
        root.putIntArray("Anchors", plan.anchors);
        root.putIntArray("Recipes", plan.recipes);
        ListTag templates = new ListTag();
        for (SurvivalPlan.Template template : plan.templates) {
            CompoundTag templateTag = new CompoundTag();
            ListTag offsets = new ListTag();
            for (BlockPos p : template.offsets()) offsets.add(new IntArrayTag(pos(p)));
            templateTag.put("Offsets", offsets);
            templateTag.put("Costs", costs(template.costs()));
            templates.add(templateTag);
        }
        root.put("Templates", templates);
        ListTag entities = new ListTag();
        for (EntityCosts.Entry entity : plan.entities) {
            CompoundTag entityTag = new CompoundTag();
            entityTag.put("Data", entity.data());
            entityTag.put("Costs", costs(entity.costs()));
            entities.add(entityTag);
        }
        root.put("Entities", entities);
        root.put("ManualMobs", manual(plan.manualMobs));
        return root;
    }

    /**
     * Checks run in dependency order: version, palette, sections, templates, operation references,
     * bounds, and then group coverage. Entities and manual mobs come next, then the restart key.
     */
    public static SurvivalPlan plan(CompoundTag root) {
        int schema = root.getIntOr("Schema", 0);
        // Accepts schemas 1 through 7, and only when the data version equals the running game's.
        // An older data version is rejected rather than upgraded.
        if (schema < 1 || schema > 7
                || root.getIntOr("DataVersion", 0) != SharedConstants.getCurrentVersion().dataVersion().version()) {
            throw new IllegalArgumentException("Unsupported plan version");
        }
        // A namespace is required exactly at schema 7 and forbidden below it, mirroring how the
        // writer picks the schema.
        if ((schema == 7 && !Nbt.hasUuid(root, "PrinterNamespace"))
                || (schema < 7 && root.contains("PrinterNamespace"))) {
            throw new IllegalArgumentException("Invalid printer plan authority");
        }
        int[] bounds = Nbt.ints(root, "Bounds");
        if (bounds.length != 6) throw new IllegalArgumentException("Invalid plan bounds");
        ArrayList<BlockState> palette = new ArrayList<>();
        for (Tag entry : Nbt.list(root, "Palette", Tag.TAG_COMPOUND)) palette.add(VanillaStructureReader.readState((CompoundTag) entry));
        SectionCells.Builder cells = new SectionCells.Builder();
        for (Tag entry : Nbt.list(root, "Sections", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) entry;
            BlockPos base = pos(Nbt.ints(tag, "Base"));
            int[] offsets = Nbt.ints(tag, "Offsets");
            int[] states = Nbt.ints(tag, "States");
            // 4096 is the cell count of one 16x16x16 section, so no section can list more cells
            // than that.
            if (offsets.length != states.length || offsets.length > 4096) throw new IllegalArgumentException("Invalid section");
            Map<Integer, CompoundTag> saved = new HashMap<>();
            // BlockData is mandatory from schema 2 onward. Each entry needs an int offset inside
            // the section and a compound payload of at most 262,144 bytes, and no offset may
            // repeat, because the put must return null.
            if (schema >= 2) {
                if (!Nbt.has(tag, "BlockData", Tag.TAG_LIST)) throw new IllegalArgumentException("Missing block data");
                for (Tag e : Nbt.list(tag, "BlockData", Tag.TAG_COMPOUND)) {
                    CompoundTag n = (CompoundTag) e;
                    int offset = n.getIntOr("Offset", 0);
                    if (!Nbt.has(n, "Offset", Tag.TAG_INT)
                            || !Nbt.has(n, "Data", Tag.TAG_COMPOUND)
                            || offset < 0
                            || offset >= 4096
                            || n.getCompoundOrEmpty("Data").sizeInBytes() > 262_144L
                            || saved.put(offset, n.getCompoundOrEmpty("Data")) != null) throw new IllegalArgumentException("Invalid block data");
                }
            }
            for (int i = 0; i < offsets.length; i++) {
                int v = offsets[i];
                if (v < 0 || v >= 4096) throw new IllegalArgumentException("Invalid offset");
                // Unpacks the offset with the inverse of the writer's layout: 561 gives x = 561 &
                // 15 = 1, y = 561 >> 8 = 2 and z = (561 >> 4) & 15 = 3. Removing the saved data as
                // it is consumed leaves only entries whose offset matched no cell.
                cells.add(base.offset(v & 15, v >> 8, v >> 4 & 15), palette.get(states[i]), saved.remove(v), false);
            }
            // Leftover entries belong to offsets that no cell in this section uses.
            if (!saved.isEmpty()) throw new IllegalArgumentException("Orphan block data");
        }
        ArrayList<SurvivalPlan.Template> templates = new ArrayList<>();
        for (Tag entry : Nbt.list(root, "Templates", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) entry;
            ArrayList<BlockPos> offsets = new ArrayList<>();
            for (Tag p : Nbt.list(t, "Offsets", Tag.TAG_INT_ARRAY)) offsets.add(pos(((IntArrayTag) p).getAsIntArray()));
            ArrayList<PlacementCosts.Ingredient> costs = new ArrayList<>();
            for (Tag c : Nbt.list(t, "Costs", Tag.TAG_COMPOUND)) {
                CompoundTag cost = (CompoundTag) c;
                // Component data on a cost is only allowed from schema 3 and must be a compound.
                if (cost.contains("Components")
                        && (schema < 3 || !Nbt.has(cost, "Components", Tag.TAG_COMPOUND))) {
                    throw new IllegalArgumentException("Invalid material components");
                }
                costs.add(new PlacementCosts.Ingredient(new ItemKey(item(cost.getStringOr("Item", "")), cost.getCompoundOrEmpty("Components")), cost.getIntOr("Count", 0), item(cost.getStringOr("Remainder", ""))));
            }
            // A template must cover between 1 and 4096 positions. An empty footprint would claim
            // no cells.
            if (offsets.isEmpty() || offsets.size() > 4096) throw new IllegalArgumentException("Invalid operation footprint");
            templates.add(new SurvivalPlan.Template(offsets, costs));
        }
        SchematicData data = new SchematicData(new GridBounds(new GridPos(bounds[0], bounds[1], bounds[2]), new GridPos(bounds[3], bounds[4], bounds[5])), cells.build(), List.of(), root.getIntOr("DataVersion", 0));
        BlockPos anchorPos = pos(Nbt.ints(root, "Anchor"));
        int turns = root.getIntOr("Turns", 0);
        if (turns < 0 || turns > 3) throw new IllegalArgumentException("Invalid transform");
        int[] anchors = Nbt.ints(root, "Anchors");
        int[] recipes = Nbt.ints(root, "Recipes");
        // Anchors and recipes are parallel arrays, one pair per operation.
        if (anchors.length != recipes.length) throw new IllegalArgumentException("Invalid operations");
        BitSet seen = new BitSet();
        // Each anchor must be a valid cell index used by at most one operation, and each recipe
        // must be a valid template index.
        for (int i = 0; i < anchors.length; i++) {
            if (anchors[i] < 0
                    || anchors[i] >= data.cells().size()
                    || seen.get(anchors[i])
                    || recipes[i] < 0
                    || recipes[i] >= templates.size())
                throw new IllegalArgumentException("Invalid operation reference");
            seen.set(anchors[i]);
        }
        SectionCells indexed = (SectionCells) data.cells();
        BitSet claimed = new BitSet();
        int nonAir = 0;
        // Counts non-air cells so that full coverage can be checked after grouping. Every cell
        // must also lie inside the declared bounds.
        for (SchematicData.Cell cell : indexed) {
            BlockPos p = cell.position();
            if (!data.bounds().withinDistance(new GridPos(p.getX(), p.getY(), p.getZ()), 0)) {
                throw new IllegalArgumentException("Cell outside plan bounds");
            }
            if (!cell.state().isAir()) nonAir++;
        }
        for (int op = 0; op < anchors.length; op++) {
            BlockPos anchor = indexed.get(anchors[op]).position();
            SurvivalPlan.Template template = templates.get(recipes[op]);
            // Requiring the zero offset makes the anchor cell itself a member of its own group.
            if (!template.offsets().contains(BlockPos.ZERO)) throw new IllegalArgumentException("Group has no anchor");
            for (BlockPos offset : template.offsets()) {
                // addExact throws ArithmeticException instead of wrapping when the anchor plus an
                // offset overflows an int.
                BlockPos member = new BlockPos(
                        Math.addExact(anchor.getX(), offset.getX()),
                        Math.addExact(anchor.getY(), offset.getY()),
                        Math.addExact(anchor.getZ(), offset.getZ()));
                int i = indexed.indexAt(member);
                // A member must exist, must not be air and must not already be claimed, so groups
                // never overlap and never cover empty space.
                if (i < 0 || indexed.get(i).state().isAir() || claimed.get(i)) {
                    throw new IllegalArgumentException("Missing or overlapping group member");
                }
                claimed.set(i);
            }
        }
        // Only non-air cells can be claimed, so equal counts mean every non-air cell belongs to
        // exactly one operation.
        if (claimed.cardinality() != nonAir) throw new IllegalArgumentException("Ungrouped plan cells");
        ArrayList<EntityCosts.Entry> entities = new ArrayList<>();
        List<EntityCosts.Manual> manual = List.of();
        // Entities and manual mobs exist only from schema 4; older plans keep empty lists.
        // Passenger data is rejected before schema 5, and the entity and manual lists are capped
        // at 4096, costs at 64.
        if (schema >= 4) {
            for (Tag raw : compounds(root, "Entities", 4096)) {
                CompoundTag tag = (CompoundTag) raw;
                if (!Nbt.has(tag, "Data", Tag.TAG_COMPOUND)
                        || (schema < 5 && tag.getCompoundOrEmpty("Data").contains("Passengers")))
                    throw new IllegalArgumentException("entity_data");
                entities.add(new EntityCosts.Entry(
                    tag.getCompoundOrEmpty("Data"),
                    costs(compounds(tag, "Costs", 64))));
            }
            manual = manual(compounds(root, "ManualMobs", 4096));
        }
        SurvivalPlan result = new SurvivalPlan(data, new PlacementTransform(new GridPos(anchorPos.getX(), anchorPos.getY(), anchorPos.getZ()), turns, root.getBooleanOr("MirrorX", false), root.getBooleanOr("MirrorZ", false)), options(root.getCompoundOrEmpty("Options")), anchors, recipes, templates, entities, manual, Nbt.hasUuid(root, "PrinterNamespace") ? Nbt.uuid(root, "PrinterNamespace") : null);
        result.restartKey = root.getStringOr("RestartKey", "");
        // The restart key may be empty or exactly 64 lowercase hex characters.
        if (!result.restartKey.isEmpty() && !result.restartKey.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid restart identity");
        }
        return result;
    }

    /**
     * Stores items by registry key. Components are written only for decorated keys, so undecorated
     * costs carry no Components tag.
     */
    private static ListTag costs(List<PlacementCosts.Ingredient> costs) {
        ListTag list = new ListTag();
        for (PlacementCosts.Ingredient c : costs) {
            CompoundTag n = new CompoundTag();
            n.putString("Item", BuiltInRegistries.ITEM.getKey(c.item()).toString());
            if (c.key().decorated()) n.put("Components", c.key().components());
            n.putInt("Count", c.count());
            n.putString("Remainder", BuiltInRegistries.ITEM.getKey(c.remainder()).toString());
            list.add(n);
        }
        return list;
    }

    /**
     * Requires the tag to be a list of at most limit elements. It must also be empty or hold
     * compounds, which lets callers cast each element safely. The key is named in the error.
     */
    private static ListTag compounds(CompoundTag root, String key, int limit) {
        if (!(root.get(key) instanceof ListTag list)
                || list.size() > limit
                || !(list.isEmpty() || Nbt.elementType(list) == Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid " + key + " list");
        }
        return list;
    }

    /**
     * Unlike the template cost reader, this one has no schema gate on Components, because it is
     * only reached from schema 4 onward. It only checks that any Components tag is a compound.
     */
    private static List<PlacementCosts.Ingredient> costs(ListTag list) {
        if (list.size() > 64) throw new IllegalArgumentException("entity_cost");
        ArrayList<PlacementCosts.Ingredient> costs = new ArrayList<>();
        for (Tag raw : list) {
            CompoundTag n = (CompoundTag) raw;
            if (n.contains("Components")
                    && !Nbt.has(n, "Components", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid material components");
            }
            costs.add(new PlacementCosts.Ingredient(new ItemKey(item(n.getStringOr("Item", "")), n.getCompoundOrEmpty("Components")), n.getIntOr("Count", 0), item(n.getStringOr("Remainder", ""))));
        }
        return costs;
    }

    /**
     * Each manual entry keeps its type id, position, count and block flag, read back by the list
     * overload below.
     */
    public static ListTag manual(List<EntityCosts.Manual> entries) {
        ListTag list = new ListTag();
        for (EntityCosts.Manual entry : entries) {
            CompoundTag n = new CompoundTag();
            n.putString("Type", entry.type().toString());
            n.putIntArray("Pos", pos(entry.pos()));
            n.putInt("Count", entry.count());
            n.putBoolean("Block", entry.block());
            list.add(n);
        }
        return list;
    }

    /**
     * Returns an unmodifiable copy of at most 4096 entries. A position without exactly three ints
     * throws through pos.
     */
    public static List<EntityCosts.Manual> manual(ListTag list) {
        if (list.size() > 4096) throw new IllegalArgumentException("entity_memory");
        ArrayList<EntityCosts.Manual> entries = new ArrayList<>();
        for (Tag raw : list) {
            CompoundTag n = (CompoundTag) raw;
            entries.add(new EntityCosts.Manual(Identifier.parse(n.getStringOr("Type", "")), pos(Nbt.ints(n, "Pos")), n.getIntOr("Count", 0), n.getBooleanOr("Block", false)));
        }
        return List.copyOf(entries);
    }

    /**
     * The source mode and data choices are stored by enum constant name and are read back with
     * valueOf. A renamed constant would make older saved options unreadable.
     */
    public static CompoundTag options(MaterialOptions options) {
        CompoundTag n = new CompoundTag();
        n.putString("Mode", options.mode().name());
        n.putIntArray("Protected", options.protectedSlots().stream().mapToInt(Integer::intValue).toArray());
        ListTag excluded = new ListTag();
        options.excluded().forEach(p -> excluded.add(new IntArrayTag(pos(p))));
        n.put("Excluded", excluded);
        ListTag sides = new ListTag();
        options.sides().forEach((p, d) -> { CompoundTag t = new CompoundTag(); t.putIntArray("Pos", pos(p)); t.putString("Side", d.getName()); sides.add(t); });
        n.put("Sides", sides);
        CompoundTag choices = new CompoundTag();
        options.dataChoices().forEach((id, choice) -> choices.putString(id.toString(), choice.name()));
        n.put("DataChoices", choices);
        n.putInt("Rate", options.rate());
        n.putBoolean("Sounds", options.sounds());
        n.putBoolean("Particles", options.particles());
        return n;
    }

    /**
     * Absent Rate defaults to 20, and absent Sounds or Particles default to true. When present,
     * the stored value is used. An unknown side name makes Direction.byName return null, which
     * requireNonNull turns into a NullPointerException. Unknown mode or choice names make valueOf
     * throw IllegalArgumentException.
     */
    public static MaterialOptions options(CompoundTag n) {
        HashSet<Integer> slots = new HashSet<>();
        for (int i : Nbt.ints(n, "Protected")) slots.add(i);
        HashSet<BlockPos> excluded = new HashSet<>();
        for (Tag p : Nbt.list(n, "Excluded", Tag.TAG_INT_ARRAY)) excluded.add(pos(((IntArrayTag) p).getAsIntArray()));
        HashMap<BlockPos, Direction> sides = new HashMap<>();
        for (Tag e : Nbt.list(n, "Sides", Tag.TAG_COMPOUND)) { CompoundTag t = (CompoundTag) e; sides.put(pos(Nbt.ints(t, "Pos")), Objects.requireNonNull(Direction.byName(t.getStringOr("Side", "")))); }
        HashMap<Identifier, MaterialOptions.DataChoice> choices = new HashMap<>();
        CompoundTag saved = n.getCompoundOrEmpty("DataChoices");
        for (String key : saved.keySet()) choices.put(Identifier.parse(key), MaterialOptions.DataChoice.valueOf(saved.getStringOr(key, "")));
        return new MaterialOptions(MaterialOptions.SourceMode.valueOf(n.getStringOr("Mode", "")), slots, excluded, sides, Map.of(), choices, n.contains("Rate") ? n.getIntOr("Rate", 0) : 20, !n.contains("Sounds") || n.getBooleanOr("Sounds", false), !n.contains("Particles") || n.getBooleanOr("Particles", false));
    }

    public static int[] pos(BlockPos p) { return new int[]{p.getX(), p.getY(), p.getZ()}; }
    /**
     * Requires exactly three coordinates, in x, y, z order, as written by the int[] overload
     * above.
     */
    public static BlockPos pos(int[] p) { if (p.length != 3) throw new IllegalArgumentException("Invalid position"); return new BlockPos(p[0], p[1], p[2]); }
    /**
     * Rejects item ids that are not registered, so a plan that names an item the game does not
     * know fails to load.
     */
    private static Item item(String text) { Identifier id = Identifier.parse(text); if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Missing item " + id); return BuiltInRegistries.ITEM.getValue(id); }
}
