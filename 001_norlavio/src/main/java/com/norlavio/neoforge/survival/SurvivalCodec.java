/*
 * Converts a survival build plan to and from an NBT compound and rejects any saved plan that
 * breaks its structural rules. The writer flattens the schematic's sections into one shared
 * block-state palette plus per-section packed offsets. Beside them it stores the transform,
 * material options, operation templates, entity entries and manual mob entries. The reader
 * rebuilds the same parts, checking schema and game data version first, then each section,
 * template and operation reference, and finally that the operation groups cover the non-air cells.
 * Shared helpers encode positions as three-int arrays and cost lists as compounds keyed by item
 * id.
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

import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * A holder for static methods only; the private constructor keeps it from being instantiated.
 */
public final class SurvivalCodec {
    private SurvivalCodec() {
    }

    public static class_2487 plan(SurvivalPlan plan) {
        class_2487 root = new class_2487();
        root.method_10582("RestartKey", plan.restartKey);
        // Schema 7 marks a plan that carries a printer namespace and 6 one that does not; the
        // reader enforces this pairing, so the namespace must only ever be written together with
        // 7.
        root.method_10569("Schema", plan.printerNamespace == null ? 6 : 7);
        if (plan.printerNamespace != null) Nbt.putUuid(root, "PrinterNamespace", plan.printerNamespace);
        // The current game data version is stored and must match exactly on read, so a plan saved
        // under any other data version fails to load.
        root.method_10569("DataVersion", class_155.method_16673().comp_4026().comp_4038());
        var bounds = plan.data.bounds();
        // Six ints, minimum corner then maximum corner; the reader requires exactly this length.
        root.method_10539("Bounds", new int[]{bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z()});
        var anchor = plan.transform.anchor();
        root.method_10539("Anchor", new int[]{anchor.x(), anchor.y(), anchor.z()});
        root.method_10569("Turns", plan.transform.quarterTurns());
        root.method_10556("MirrorX", plan.transform.mirrorX());
        root.method_10556("MirrorZ", plan.transform.mirrorZ());
        root.method_10566("Options", options(plan.options));
        class_2499 palette = new class_2499();
        // Keyed by identity, so only the very same state object reuses a palette entry; one
        // palette is shared by all sections.
        Map<class_2680, Integer> paletteIndex = new IdentityHashMap<>();
        class_2499 sections = new class_2499();
        // Cells must be held as SectionCells here; any other implementation fails this cast.
        for (var section : ((SectionCells) plan.data.cells()).sections()) {
            class_2487 saved = new class_2487();
            saved.method_10539("Base", pos(section.origin()));
            int[] offsets = new int[section.size()];
            int[] stateIndices = new int[section.size()];
            class_2499 data = new class_2499();
            for (int index = 0; index < section.size(); index++) {
                SchematicData.Cell cell = section.cell(index);
                class_2338 position = cell.position();
                // Packs the local coordinates inside the 16-block section as y*256 + z*16 + x,
                // giving 0 to 4095; for example local x=3, y=2, z=5 gives 512 + 80 + 3 = 595, and
                // the reader recovers 595 & 15 = 3, 595 >> 8 = 2, (595 >> 4) & 15 = 5.
                offsets[index] = (position.method_10264() & 15) * 256 + (position.method_10260() & 15) * 16
                        + (position.method_10263() & 15);
                // The lambda runs before the new key is inserted, so size() is the next free
                // index: the first state gets 0, the second 1, matching its position in the
                // palette list.
                stateIndices[index] = paletteIndex.computeIfAbsent(cell.state(), state -> {
                    palette.add(VanillaStructureReader.writeState(state));
                    return paletteIndex.size();
                });
                // Only cells with saved data get a BlockData entry, and it is linked back to its
                // cell by the same packed offset rather than by list position.
                if (!cell.hasSavedData()) continue;
                class_2487 entry = new class_2487();
                entry.method_10569("Offset", offsets[index]);
                entry.method_10566("Data", cell.data());
                data.add(entry);
            }
            saved.method_10539("Offsets", offsets);
            saved.method_10539("States", stateIndices);
            saved.method_10566("BlockData", data);
            sections.add(saved);
        }
        root.method_10566("Palette", palette);
        root.method_10566("Sections", sections);
        // Anchors and Recipes are parallel arrays: anchors[i] is a cell index in section iteration
        // order and recipes[i] an index into Templates.
        root.method_10539("Anchors", plan.anchors);
        root.method_10539("Recipes", plan.recipes);
        class_2499 templates = new class_2499();
        for (SurvivalPlan.Template template : plan.templates) {
            class_2487 value = new class_2487();
            class_2499 offsets = new class_2499();
            // Each footprint offset is stored as its own int array, relative to the operation's
            // anchor cell.
            for (class_2338 offset : template.offsets()) offsets.add(new class_2495(pos(offset)));
            value.method_10566("Offsets", offsets);
            value.method_10566("Costs", costs(template.costs()));
            templates.add(value);
        }
        root.method_10566("Templates", templates);
        class_2499 entities = new class_2499();
        for (EntityCosts.Entry entityEntry : plan.entities) {
            class_2487 entry = new class_2487();
            entry.method_10566("Data", entityEntry.data());
            entry.method_10566("Costs", costs(entityEntry.costs()));
            entities.add(entry);
        }
        root.method_10566("Entities", entities);
        root.method_10566("ManualMobs", manual(plan.manualMobs));
        return root;
    }

    /**
     * Every failed check throws IllegalArgumentException at once, so a plan is returned only after
     * all checks below pass.
     */
    public static SurvivalPlan plan(class_2487 root) {
        int schema = root.method_68083("Schema", 0);
        // Schemas 1 to 7 are accepted; later checks gate features by schema number.
        if (schema < 1 || schema > 7
                || root.method_68083("DataVersion", 0) != class_155.method_16673().comp_4026().comp_4038())
            throw new IllegalArgumentException("Unsupported plan version");
        // Schema 7 requires a readable namespace UUID, and older schemas must not contain the key
        // at all.
        if (schema == 7 && !Nbt.hasUuid(root, "PrinterNamespace")
                || schema < 7 && root.method_10545("PrinterNamespace"))
            throw new IllegalArgumentException("Invalid printer plan authority");
        int[] bounds = Nbt.ints(root, "Bounds");
        if (bounds.length != 6) throw new IllegalArgumentException("Invalid plan bounds");
        List<class_2680> palette = new ArrayList<>();
        // Palette order defines the state indices used by every section's States array.
        for (class_2520 state : Nbt.list(root, "Palette", 10))
            palette.add(VanillaStructureReader.readState((class_2487) state));
        var cells = new SectionCells.Builder();
        for (class_2520 tag : Nbt.list(root, "Sections", 10)) {
            class_2487 saved = (class_2487) tag;
            class_2338 base = pos(Nbt.ints(saved, "Base"));
            int[] offsets = Nbt.ints(saved, "Offsets");
            int[] states = Nbt.ints(saved, "States");
            // A section holds at most 16*16*16 = 4096 cells, and each offset needs a matching
            // state index.
            if (offsets.length != states.length || offsets.length > 4096)
                throw new IllegalArgumentException("Invalid section");
            Map<Integer, class_2487> data = new HashMap<>();
            // Schema 1 plans have no block data; from schema 2 the list is mandatory even when
            // empty.
            if (schema >= 2) {
                if (!Nbt.has(saved, "BlockData", 9)) throw new IllegalArgumentException("Missing block data");
                for (class_2520 value : Nbt.list(saved, "BlockData", 10)) {
                    class_2487 entry = (class_2487) value;
                    int offset = entry.method_68083("Offset", 0);
                    // Each entry needs an int Offset in 0..4095 and a compound Data whose reported
                    // size is at most 262,144; put returning a previous value means two entries
                    // share an offset, which is rejected.
                    if (!Nbt.has(entry, "Offset", 3)
                            || !Nbt.has(entry, "Data", 10) || offset < 0 || offset >= 4096
                            || entry.method_68568("Data").method_47988() > 262_144L
                            || data.put(offset, entry.method_68568("Data")) != null)
                        throw new IllegalArgumentException("Invalid block data");
                }
            }
            for (int index = 0; index < offsets.length; index++) {
                int offset = offsets[index];
                if (offset < 0 || offset >= 4096) throw new IllegalArgumentException("Invalid offset");
                // Decodes the packed offset back to x, y and z; the range check above keeps y
                // below 16. remove() hands the data to the one cell at that offset so leftovers
                // can be detected afterwards.
                cells.add(base.method_10069(offset & 15, offset >> 8, (offset >> 4) & 15), palette.get(states[index]),
                        data.remove(offset), false);
            }
            // Any entry still here named an offset that no cell in this section uses.
            if (!data.isEmpty()) throw new IllegalArgumentException("Orphan block data");
        }
        List<SurvivalPlan.Template> templates = new ArrayList<>();
        for (class_2520 tag : Nbt.list(root, "Templates", 10)) {
            class_2487 value = (class_2487) tag;
            List<class_2338> offsets = new ArrayList<>();
            for (class_2520 offset : Nbt.list(value, "Offsets", 11))
                offsets.add(pos(((class_2495) offset).method_10588()));
            List<PlacementCosts.Ingredient> costs = new ArrayList<>();
            for (class_2520 costTag : Nbt.list(value, "Costs", 10)) {
                class_2487 entry = (class_2487) costTag;
                // Template costs may carry Components only from schema 3, and then only as a
                // compound.
                if (entry.method_10545("Components") && (schema < 3 || !Nbt.has(entry, "Components", 10)))
                    throw new IllegalArgumentException("Invalid material components");
                costs.add(new PlacementCosts.Ingredient(new ItemKey(
                        item(entry.method_68564("Item", "")), entry.method_68568("Components")),
                        entry.method_68083("Count", 0),
                        item(entry.method_68564("Remainder", ""))));
            }
            // A template's footprint needs between one and 4096 offsets.
            if (offsets.isEmpty() || offsets.size() > 4096) throw new IllegalArgumentException("Invalid operation footprint");
            templates.add(new SurvivalPlan.Template(offsets, costs));
        }
        var data = new SchematicData(new GridBounds(
                new GridPos(bounds[0], bounds[1], bounds[2]), new GridPos(bounds[3], bounds[4], bounds[5])),
                cells.build(), List.of(), root.method_68083("DataVersion", 0));
        class_2338 anchor = pos(Nbt.ints(root, "Anchor"));
        int turns = root.method_68083("Turns", 0);
        // Turns counts quarter rotations, so only 0 to 3 are valid.
        if (turns < 0 || turns > 3) throw new IllegalArgumentException("Invalid transform");
        int[] anchors = Nbt.ints(root, "Anchors");
        int[] recipes = Nbt.ints(root, "Recipes");
        if (anchors.length != recipes.length) throw new IllegalArgumentException("Invalid operations");
        // Tracks which cell indices already anchor an operation, so no cell may anchor two.
        BitSet anchored = new BitSet();
        for (int index = 0; index < anchors.length; index++) {
            if (anchors[index] < 0 || anchors[index] >= data.cells().size() || anchored.get(anchors[index]) ||
                    recipes[index] < 0 || recipes[index] >= templates.size())
                throw new IllegalArgumentException("Invalid operation reference");
            anchored.set(anchors[index]);
        }
        // Every non-air cell must lie inside the bounds and belong to exactly one operation group.
        SectionCells indexed = (SectionCells) data.cells();
        BitSet claimed = new BitSet();
        int renderable = 0;
        for (var cell : indexed) {
            class_2338 cellPos = cell.position();
            if (!data.bounds().withinDistance(new GridPos(cellPos.method_10263(), cellPos.method_10264(), cellPos.method_10260()), 0))
                throw new IllegalArgumentException("Cell outside plan bounds");
            // Air cells are left out of the count; they never need a group.
            if (!cell.state().method_26215()) renderable++;
        }
        for (int operation = 0; operation < anchors.length; operation++) {
            class_2338 blockAnchor = indexed.get(anchors[operation]).position();
            SurvivalPlan.Template template = templates.get(recipes[operation]);
            // The template must include the zero offset, so the anchor cell is itself a member of
            // its own group.
            if (!template.offsets().contains(class_2338.field_10980))
                throw new IllegalArgumentException("Group has no anchor");
            for (class_2338 offset : template.offsets()) {
                // addExact throws ArithmeticException instead of wrapping if a member coordinate
                // overflows int.
                class_2338 member = new class_2338(
                        Math.addExact(blockAnchor.method_10263(), offset.method_10263()),
                        Math.addExact(blockAnchor.method_10264(), offset.method_10264()),
                        Math.addExact(blockAnchor.method_10260(), offset.method_10260()));
                int index = indexed.indexAt(member);
                // Each member must name an existing non-air cell not already claimed, so groups
                // can't overlap or reach into air or positions with no cell.
                if (index < 0 || indexed.get(index).state().method_26215() || claimed.get(index))
                    throw new IllegalArgumentException("Missing or overlapping group member");
                claimed.set(index);
            }
        }
        // Only non-air cells can be claimed and none twice, so equal counts prove full coverage;
        // for example 5 non-air cells with groups of 3 and 2 pass, while groups of 3 and 1 leave
        // one cell ungrouped and fail.
        if (claimed.cardinality() != renderable) throw new IllegalArgumentException("Ungrouped plan cells");
        List<EntityCosts.Entry> entities = new ArrayList<>();
        List<EntityCosts.Manual> manual = List.of();
        // Entities and ManualMobs exist from schema 4 and are then required lists; older plans
        // load with none.
        if (schema >= 4) {
            for (class_2520 tag : compounds(root, "Entities", 4_096)) {
                class_2487 entry = (class_2487) tag;
                // Passengers inside entity data are allowed only from schema 5.
                if (!Nbt.has(entry, "Data", 10)
                        || schema < 5 && entry.method_68568("Data").method_10545("Passengers"))
                    throw new IllegalArgumentException("entity_data");
                entities.add(new EntityCosts.Entry(entry.method_68568("Data"), costs(compounds(entry, "Costs", 64))));
            }
            manual = manual(compounds(root, "ManualMobs", 4_096));
        }
        SurvivalPlan result = new SurvivalPlan(data, new PlacementTransform(
                new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()), turns,
                root.method_68566("MirrorX", false), root.method_68566("MirrorZ", false)),
                options(root.method_68568("Options")), anchors, recipes, templates, entities, manual,
                Nbt.hasUuid(root, "PrinterNamespace") ? Nbt.uuid(root, "PrinterNamespace") : null);
        result.restartKey = root.method_68564("RestartKey", "");
        // An empty key passes; otherwise it must be exactly 64 lowercase hex characters.
        if (!result.restartKey.isEmpty() && !result.restartKey.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid restart identity");
        return result;
    }

    /**
     * Components are written only for decorated keys, so a plain item entry omits the tag; Item
     * and Remainder are stored as registry ids.
     */
    private static class_2499 costs(List<PlacementCosts.Ingredient> costs) {
        class_2499 list = new class_2499();
        for (PlacementCosts.Ingredient cost : costs) {
            class_2487 entry = new class_2487();
            entry.method_10582("Item", class_7923.field_41178.method_10221(cost.item()).toString());
            if (cost.key().decorated()) entry.method_10566("Components", cost.key().components());
            entry.method_10569("Count", cost.count());
            entry.method_10582("Remainder", class_7923.field_41178.method_10221(cost.remainder()).toString());
            list.add(entry);
        }
        return list;
    }

    /**
     * A missing key fails the instanceof test and throws, so the list is required; an empty list
     * passes whatever element type it records, while a non-empty one must hold compounds and stay
     * within the limit.
     */
    private static class_2499 compounds(class_2487 root, String key, int limit) {
        if (!(root.method_10580(key) instanceof class_2499 list)
                || !(list.isEmpty() || Nbt.elementType(list) == 10) || list.size() > limit)
            throw new IllegalArgumentException("Invalid " + key + " list");
        return list;
    }

    /**
     * Reads entity cost lists; unlike template costs, Components are accepted here regardless of
     * schema as long as they form a compound.
     */
    private static List<PlacementCosts.Ingredient> costs(class_2499 list) {
        // Cost lists are capped at 64 entries.
        if (list.size() > 64) throw new IllegalArgumentException("entity_cost");
        List<PlacementCosts.Ingredient> costs = new ArrayList<>();
        for (class_2520 tag : list) {
            class_2487 entry = (class_2487) tag;
            if (entry.method_10545("Components") && !Nbt.has(entry, "Components", 10))
                throw new IllegalArgumentException("Invalid material components");
            costs.add(new PlacementCosts.Ingredient(new ItemKey(item(entry.method_68564("Item", "")),
                    entry.method_68568("Components")), entry.method_68083("Count", 0),
                    item(entry.method_68564("Remainder", ""))));
        }
        return costs;
    }

    /**
     * Writes each manual mob entry as type id, position, count and block flag; no size cap applies
     * when writing, while reading rejects more than 4096 entries.
     */
    public static class_2499 manual(List<EntityCosts.Manual> entries) {
        class_2499 list = new class_2499();
        for (EntityCosts.Manual entry : entries) {
            class_2487 node = new class_2487();
            node.method_10582("Type", entry.type().toString());
            node.method_10539("Pos", pos(entry.pos()));
            node.method_10569("Count", entry.count());
            node.method_10556("Block", entry.block());
            list.add(node);
        }
        return list;
    }

    /**
     * Returns an unmodifiable copy, so callers can't change the loaded list.
     */
    public static List<EntityCosts.Manual> manual(class_2499 list) {
        if (list.size() > 4_096) throw new IllegalArgumentException("entity_memory");
        List<EntityCosts.Manual> entries = new ArrayList<>();
        for (class_2520 tag : list) {
            class_2487 node = (class_2487) tag;
            entries.add(new EntityCosts.Manual(class_2960.method_60654(node.method_68564("Type", "")),
                    pos(Nbt.ints(node, "Pos")), node.method_68083("Count", 0), node.method_68566("Block", false)));
        }
        return List.copyOf(entries);
    }

    /**
     * Mode and data choices are stored by enum constant name and sides by direction name, so
     * renaming those constants makes older saves unreadable.
     */
    public static class_2487 options(MaterialOptions options) {
        class_2487 node = new class_2487();
        node.method_10582("Mode", options.mode().name());
        // Slots come out in the set's iteration order; order carries no meaning since the reader
        // puts them back into a set.
        node.method_10539("Protected", options.protectedSlots().stream().mapToInt(Integer::intValue).toArray());
        class_2499 excluded = new class_2499();
        options.excluded().forEach(value -> excluded.add(new class_2495(pos(value))));
        node.method_10566("Excluded", excluded);
        class_2499 sides = new class_2499();
        options.sides().forEach((value, side) -> {
            class_2487 entry = new class_2487();
            entry.method_10539("Pos", pos(value));
            entry.method_10582("Side", side.method_10151());
            sides.add(entry);
        });
        node.method_10566("Sides", sides);
        class_2487 choices = new class_2487();
        options.dataChoices().forEach((kind, choice) -> choices.method_10582(kind.toString(), choice.name()));
        node.method_10566("DataChoices", choices);
        node.method_10569("Rate", options.rate());
        node.method_10556("Sounds", options.sounds());
        node.method_10556("Particles", options.particles());
        return node;
    }

    /**
     * Unknown Mode or DataChoice names make valueOf throw IllegalArgumentException, and an unknown
     * side name throws NullPointerException from requireNonNull.
     */
    public static MaterialOptions options(class_2487 node) {
        HashSet<Integer> protectedSlots = new HashSet<>();
        for (int slot : Nbt.ints(node, "Protected")) protectedSlots.add(slot);
        HashSet<class_2338> excluded = new HashSet<>();
        for (class_2520 tag : Nbt.list(node, "Excluded", 11))
            excluded.add(pos(((class_2495) tag).method_10588()));
        HashMap<class_2338, class_2350> sides = new HashMap<>();
        for (class_2520 tag : Nbt.list(node, "Sides", 10)) {
            class_2487 entry = (class_2487) tag;
            sides.put(pos(Nbt.ints(entry, "Pos")), Objects.requireNonNull(
                    class_2350.method_10168(entry.method_68564("Side", ""))));
        }
        HashMap<class_2960, MaterialOptions.DataChoice> choices = new HashMap<>();
        class_2487 saved = node.method_68568("DataChoices");
        for (String key : saved.method_10541())
            choices.put(class_2960.method_60654(key), MaterialOptions.DataChoice.valueOf(saved.method_68564(key, "")));
        // The fifth argument comes back as an empty map because the writer saves nothing for it.
        // Rate defaults to 20 and Sounds and Particles to true when their keys are absent, so
        // option compounds without these keys still load.
        return new MaterialOptions(MaterialOptions.SourceMode.valueOf(node.method_68564("Mode", "")),
                protectedSlots, excluded, sides, Map.of(), choices,
                node.method_10545("Rate") ? node.method_68083("Rate", 0) : 20,
                !node.method_10545("Sounds") || node.method_68566("Sounds", false),
                !node.method_10545("Particles") || node.method_68566("Particles", false));
    }

    /**
     * Encodes a position as {x, y, z}, the layout the array reader below expects.
     */
    public static int[] pos(class_2338 value) {
        return new int[]{value.method_10263(), value.method_10264(), value.method_10260()};
    }

    public static class_2338 pos(int[] value) {
        // Any length other than three is rejected before indexing.
        if (value.length != 3) throw new IllegalArgumentException("Invalid position");
        return new class_2338(value[0], value[1], value[2]);
    }

    private static class_1792 item(String id) {
        class_2960 key = class_2960.method_60654(id);
        // Checks the item registry first, so an unknown id fails with an IllegalArgumentException
        // naming it.
        if (!class_7923.field_41178.method_10250(key)) throw new IllegalArgumentException("Missing item " + key);
        return class_7923.field_41178.method_63535(key);
    }
}
