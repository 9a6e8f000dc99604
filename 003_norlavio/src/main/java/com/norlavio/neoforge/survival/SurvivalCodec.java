/*
 * Converts a survival build plan to and from an NBT compound and checks the loaded form closely
 * before returning it. The plan writer stores the transform, options, a shared block-state
 * palette, sections of packed cell offsets with per-cell block data, group templates with material
 * costs, and entity and manual-mob lists. The plan reader walks the same keys in the same layout
 * and rejects bad schema, data version, indexes, footprints, bounds or sizes with
 * IllegalArgumentException. The options, manual-mob, cost and position helpers come in
 * writer/reader pairs, so a key renamed on one side must be renamed on the other.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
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
import java.util.Set;

import net.minecraft.class_155;
import net.minecraft.class_1792;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class SurvivalCodec {
    private SurvivalCodec() {}

    /**
     * The schema is 7 when a printer namespace is present and 6 otherwise. The data version is the
     * running game's own, and the reader demands an exact match.
     */
    public static class_2487 plan(SurvivalPlan plan) {
        class_2487 root = new class_2487();
        root.method_10582("RestartKey", plan.restartKey);
        root.method_10569("Schema", plan.printerNamespace == null ? 6 : 7);
        if (plan.printerNamespace != null) root.method_25927("PrinterNamespace", plan.printerNamespace);
        root.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
        GridBounds b = plan.data.bounds();
        root.method_10539("Bounds", new int[] {b.min().x(), b.min().y(), b.min().z(), b.max().x(), b.max().y(), b.max().z()});
        GridPos anchor = plan.transform.anchor();
        root.method_10539("Anchor", new int[] {anchor.x(), anchor.y(), anchor.z()});
        root.method_10569("Turns", plan.transform.quarterTurns());
        root.method_10556("MirrorX", plan.transform.mirrorX());
        root.method_10556("MirrorZ", plan.transform.mirrorZ());
        root.method_10566("Options", options(plan.options));
        class_2499 palette = new class_2499();
        // Keyed by object identity, so states that are equal but are separate instances get
        // separate palette entries. The palette list position and the map value stay in step
        // because both grow together.
        Map<class_2680, Integer> map = new IdentityHashMap<>();
        class_2499 sections = new class_2499();
        for (SectionCells.Section section : ((SectionCells) plan.data.cells()).sections()) {
            class_2487 s = new class_2487();
            s.method_10539("Base", pos(section.origin()));
            int[] local = new int[section.size()], states = new int[local.length];
            class_2499 saved = new class_2499();
            for (int i = 0; i < local.length; i++) {
                SchematicData.Cell cell = section.cell(i);
                class_2338 p = cell.position();
                // Packs the low four bits of each axis as y*256 + z*16 + x, giving 0..4095. For
                // example, position (17, 66, 35) gives 2*256 + 3*16 + 1 = 561.
                local[i] = (p.method_10264() & 15) * 256 + (p.method_10260() & 15) * 16 + (p.method_10263() & 15);
                // The lambda appends to the palette and then returns the map size. That size is
                // read before the new key is inserted, so the first distinct state gets 0, the
                // second gets 1, and so on, which matches its palette position.
                states[i] = map.computeIfAbsent(cell.state(), s2 -> {
                    palette.add(class_2512.method_10686(s2));
                    return map.size();
                });
                // Block data is matched back to its cell by the same packed offset. The reader
                // relies on that offset being unique within a section.
                if (cell.hasSavedData()) {
                    class_2487 entry = new class_2487();
                    entry.method_10569("Offset", local[i]);
                    entry.method_10566("Data", cell.data());
                    saved.add(entry);
                }
            }
            s.method_10539("Offsets", local);
            s.method_10539("States", states);
            s.method_10566("BlockData", saved);
            sections.add(s);
        }
        root.method_10566("Palette", palette);
        root.method_10566("Sections", sections);
        // Anchors and recipes are parallel arrays: entry i pairs a cell index in the section order
        // above with a template index in the list below.
        root.method_10539("Anchors", plan.anchors);
        root.method_10539("Recipes", plan.recipes);
        class_2499 templates = new class_2499();
        for (SurvivalPlan.Template template : plan.templates) {
            class_2487 tag = new class_2487();
            class_2499 offsets = new class_2499();
            for (class_2338 offset : template.offsets()) offsets.add(new class_2495(pos(offset)));
            tag.method_10566("Offsets", offsets);
            tag.method_10566("Costs", costs(template.costs()));
            templates.add(tag);
        }
        root.method_10566("Templates", templates);
        class_2499 entities = new class_2499();
        for (EntityCosts.Entry entity : plan.entities) {
            class_2487 e = new class_2487();
            e.method_10566("Data", entity.data());
            e.method_10566("Costs", costs(entity.costs()));
            entities.add(e);
        }
        root.method_10566("Entities", entities);
        root.method_10566("ManualMobs", manual(plan.manualMobs));
        return root;
    }

    /**
     * Checks are layered: version and namespace first, then sections, templates, operation
     * references, bounds and group coverage, entities, and finally the restart key. Every failure
     * is an exception, and no partial plan is returned.
     */
    public static SurvivalPlan plan(class_2487 root) {
        int schema = root.method_10550("Schema");
        // Schemas 1 through 7 are accepted, but only when the stored data version equals the
        // running one.
        if (schema < 1 || schema > 7 || root.method_10550("DataVersion") != class_155.method_16673().method_37912().method_38494()) {
            throw new IllegalArgumentException("Unsupported plan version");
        }
        // Schema 7 must carry the namespace and older schemas must not, so the written schema
        // number and the namespace always agree.
        if (schema == 7 && !root.method_25928("PrinterNamespace") || schema < 7 && root.method_10545("PrinterNamespace")) {
            throw new IllegalArgumentException("Invalid printer plan authority");
        }
        int[] bounds = root.method_10561("Bounds");
        if (bounds.length != 6) throw new IllegalArgumentException("Invalid plan bounds");
        List<class_2680> palette = new ArrayList<>();
        for (class_2520 value : root.method_10554("Palette", 10)) {
            palette.add(VanillaStructureReader.readState((class_2487) value));
        }
        SectionCells.Builder builder = new SectionCells.Builder();
        for (class_2520 value : root.method_10554("Sections", 10)) {
            class_2487 section = (class_2487) value;
            class_2338 origin = pos(section.method_10561("Base"));
            int[] local = section.method_10561("Offsets"), states = section.method_10561("States");
            // A section cannot list more cells than the 4096 distinct packed offsets.
            if (local.length != states.length || local.length > 4096) {
                throw new IllegalArgumentException("Invalid section");
            }
            Map<Integer, class_2487> saved = new HashMap<>();
            // BlockData became mandatory at schema 2. Duplicate offsets, out-of-range offsets and
            // oversized data (size above 262,144 by method_47988) are all rejected.
            if (schema >= 2) {
                if (!section.method_10573("BlockData", 9)) throw new IllegalArgumentException("Missing block data");
                for (class_2520 entry : section.method_10554("BlockData", 10)) {
                    class_2487 block = (class_2487) entry;
                    int offset = block.method_10550("Offset");
                    if (!block.method_10573("Offset", 3) || !block.method_10573("Data", 10) || offset < 0 ||
                            offset >= 4096 || block.method_10562("Data").method_47988() > 262_144 ||
                            saved.put(offset, block.method_10562("Data")) != null) {
                        throw new IllegalArgumentException("Invalid block data");
                    }
                }
            }
            for (int i = 0; i < local.length; i++) {
                int offset = local[i];
                if (offset < 0 || offset >= 4096) throw new IllegalArgumentException("Invalid offset");
                // Reverses the packing: offset 561 gives x = 561 & 15 = 1, y = 561 >> 8 = 2, z =
                // (561 >> 4) & 15 = 3, each added to the section's Base.
                builder.add(origin.method_10069(offset & 15, offset >> 8, (offset >> 4) & 15),
                        palette.get(states[i]), saved.remove(offset), false);
            }
            if (!saved.isEmpty()) throw new IllegalArgumentException("Orphan block data");
        }
        List<SurvivalPlan.Template> templates = new ArrayList<>();
        for (class_2520 value : root.method_10554("Templates", 10)) {
            class_2487 tag = (class_2487) value;
            List<class_2338> offsets = new ArrayList<>();
            for (class_2520 offset : tag.method_10554("Offsets", 11)) offsets.add(pos(((class_2495) offset).method_10588()));
            List<PlacementCosts.Ingredient> costs = new ArrayList<>();
            for (class_2520 cost : tag.method_10554("Costs", 10)) {
                class_2487 c = (class_2487) cost;
                // Components on a cost are only allowed from schema 3, and when present they must
                // be a compound.
                if (c.method_10545("Components") && (schema < 3 || !c.method_10573("Components", 10))) {
                    throw new IllegalArgumentException("Invalid material components");
                }
                costs.add(new PlacementCosts.Ingredient(new ItemKey(item(c.method_10558("Item")), c.method_10562("Components")),
                        c.method_10550("Count"), item(c.method_10558("Remainder"))));
            }
            // Each template must occupy between 1 and 4096 offsets.
            if (offsets.isEmpty() || offsets.size() > 4096) throw new IllegalArgumentException("Invalid operation footprint");
            templates.add(new SurvivalPlan.Template(offsets, costs));
        }
        SchematicData data = new SchematicData(new GridBounds(new GridPos(bounds[0], bounds[1], bounds[2]),
                new GridPos(bounds[3], bounds[4], bounds[5])), builder.build(), List.of(), root.method_10550("DataVersion"));
        class_2338 anchor = pos(root.method_10561("Anchor"));
        int turns = root.method_10550("Turns");
        if (turns < 0 || turns > 3) throw new IllegalArgumentException("Invalid transform");
        int[] anchors = root.method_10561("Anchors"), recipes = root.method_10561("Recipes");
        if (anchors.length != recipes.length) throw new IllegalArgumentException("Invalid operations");
        // Marks anchor cells already claimed, so two operations can never share an anchor.
        BitSet used = new BitSet();
        for (int i = 0; i < anchors.length; i++) {
            if (anchors[i] < 0 || anchors[i] >= data.cells().size() || used.get(anchors[i]) ||
                    recipes[i] < 0 || recipes[i] >= templates.size()) {
                throw new IllegalArgumentException("Invalid operation reference");
            }
            used.set(anchors[i]);
        }
        SectionCells indexed = (SectionCells) data.cells();
        BitSet coveredByGroups = new BitSet();
        int requiredGroupMembers = 0;
        // Every cell must lie inside the stored bounds. The cells whose state fails method_26215
        // are counted as the members that groups must cover.
        for (SchematicData.Cell cell : indexed) {
            class_2338 p = cell.position();
            if (!data.bounds().withinDistance(new GridPos(p.method_10263(), p.method_10264(), p.method_10260()), 0)) {
                throw new IllegalArgumentException("Cell outside plan bounds");
            }
            if (!cell.state().method_26215()) requiredGroupMembers++;
        }
        // Each operation places its template's offsets relative to its anchor cell. Every
        // resulting position must be an existing cell that fails method_26215 and is not already
        // covered by another operation.
        for (int i = 0; i < anchors.length; i++) {
            class_2338 base = indexed.get(anchors[i]).position();
            SurvivalPlan.Template template = templates.get(recipes[i]);
            // The template must include field_10980 among its offsets, so the anchor cell itself
            // is one of the group members.
            if (!template.offsets().contains(class_2338.field_10980)) throw new IllegalArgumentException("Group has no anchor");
            for (class_2338 offset : template.offsets()) {
                // addExact throws ArithmeticException instead of wrapping when an offset pushes a
                // coordinate past the int range.
                class_2338 occupied = new class_2338(Math.addExact(base.method_10263(), offset.method_10263()),
                        Math.addExact(base.method_10264(), offset.method_10264()),
                        Math.addExact(base.method_10260(), offset.method_10260()));
                int occupant = indexed.indexAt(occupied);
                if (occupant < 0 || indexed.get(occupant).state().method_26215() || coveredByGroups.get(occupant)) {
                    throw new IllegalArgumentException("Missing or overlapping group member");
                }
                coveredByGroups.set(occupant);
            }
        }
        // Covered cells are all distinct and all counted cells, so equality means each one is in
        // exactly one group. For example, 3 counted cells with groups covering 2 is rejected.
        if (coveredByGroups.cardinality() != requiredGroupMembers) {
            throw new IllegalArgumentException("Ungrouped plan cells");
        }
        List<EntityCosts.Entry> entities = new ArrayList<>();
        List<EntityCosts.Manual> manualMobs = List.of();
        // Entity and manual-mob lists exist only from schema 4. Earlier plans load with both lists
        // empty.
        if (schema >= 4) {
            for (class_2520 value : compounds(root, "Entities", 4096)) {
                class_2487 entity = (class_2487) value;
                // Passenger data inside entity data is accepted only from schema 5.
                if (!entity.method_10573("Data", 10) || (schema < 5 && entity.method_10562("Data").method_10545("Passengers"))) {
                    throw new IllegalArgumentException("entity_data");
                }
                entities.add(new EntityCosts.Entry(entity.method_10562("Data"), costs(compounds(entity, "Costs", 64))));
            }
            manualMobs = manual(compounds(root, "ManualMobs", 4096));
        }
        SurvivalPlan result = new SurvivalPlan(data, new PlacementTransform(new GridPos(anchor.method_10263(), anchor.method_10264(), anchor.method_10260()),
                turns, root.method_10577("MirrorX"), root.method_10577("MirrorZ")),
                options(root.method_10562("Options")), anchors, recipes, templates, entities, manualMobs,
                root.method_25928("PrinterNamespace") ? root.method_25926("PrinterNamespace") : null);
        result.restartKey = root.method_10558("RestartKey");
        // The restart key may be empty; otherwise it must be exactly 64 lowercase hexadecimal
        // characters.
        if (!result.restartKey.isEmpty() && !result.restartKey.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid restart identity");
        }
        return result;
    }

    /**
     * Items and remainders are stored as registry id strings. Components are written only for
     * decorated keys, matching the reader, which accepts Components as optional.
     */
    private static class_2499 costs(List<PlacementCosts.Ingredient> costs) {
        class_2499 list = new class_2499();
        for (PlacementCosts.Ingredient cost : costs) {
            class_2487 c = new class_2487();
            c.method_10582("Item", class_7923.field_41178.method_10221(cost.item()).toString());
            if (cost.key().decorated()) c.method_10566("Components", cost.key().components());
            c.method_10569("Count", cost.count());
            c.method_10582("Remainder", class_7923.field_41178.method_10221(cost.remainder()).toString());
            list.add(c);
        }
        return list;
    }

    /**
     * Requires the key to hold a list that is either empty or compound-typed, with at most the
     * given number of entries. A missing key fails the instanceof test and is rejected too.
     */
    private static class_2499 compounds(class_2487 root, String key, int maximum) {
        if (!(root.method_10580(key) instanceof class_2499 list) || !(list.isEmpty() || list.method_10601() == 10) ||
                list.size() > maximum) {
            throw new IllegalArgumentException("Invalid " + key + " list");
        }
        return list;
    }

    /**
     * Same decoding as template costs, but without the schema gate on Components and with a cap of
     * 64 entries.
     */
    private static List<PlacementCosts.Ingredient> costs(class_2499 list) {
        if (list.size() > 64) throw new IllegalArgumentException("entity_cost");
        List<PlacementCosts.Ingredient> costs = new ArrayList<>();
        for (class_2520 value : list) {
            class_2487 c = (class_2487) value;
            if (c.method_10545("Components") && !c.method_10573("Components", 10)) {
                throw new IllegalArgumentException("Invalid material components");
            }
            costs.add(new PlacementCosts.Ingredient(new ItemKey(item(c.method_10558("Item")), c.method_10562("Components")),
                    c.method_10550("Count"), item(c.method_10558("Remainder"))));
        }
        return costs;
    }

    public static class_2499 manual(List<EntityCosts.Manual> entries) {
        class_2499 list = new class_2499();
        for (EntityCosts.Manual entry : entries) {
            class_2487 tag = new class_2487();
            tag.method_10582("Type", entry.type().toString());
            tag.method_10539("Pos", pos(entry.pos()));
            tag.method_10569("Count", entry.count());
            tag.method_10556("Block", entry.block());
            list.add(tag);
        }
        return list;
    }

    /**
     * The result is an unmodifiable copy, so callers cannot change the plan's manual-mob list.
     */
    public static List<EntityCosts.Manual> manual(class_2499 list) {
        if (list.size() > 4096) throw new IllegalArgumentException("entity_memory");
        List<EntityCosts.Manual> entries = new ArrayList<>();
        for (class_2520 value : list) {
            class_2487 tag = (class_2487) value;
            entries.add(new EntityCosts.Manual(new class_2960(tag.method_10558("Type")), pos(tag.method_10561("Pos")),
                    tag.method_10550("Count"), tag.method_10577("Block")));
        }
        return List.copyOf(entries);
    }

    /**
     * Only mode, protected slots, excluded positions, sides, data choices, rate and the two
     * toggles are stored.
     */
    public static class_2487 options(MaterialOptions options) {
        class_2487 tag = new class_2487();
        tag.method_10582("Mode", options.mode().name());
        tag.method_10539("Protected", options.protectedSlots().stream().mapToInt(Integer::intValue).toArray());
        class_2499 excluded = new class_2499();
        options.excluded().forEach(p -> excluded.add(new class_2495(pos(p))));
        tag.method_10566("Excluded", excluded);
        class_2499 sides = new class_2499();
        options.sides().forEach((p, side) -> {
            class_2487 s = new class_2487();
            s.method_10539("Pos", pos(p));
            s.method_10582("Side", side.method_10151());
            sides.add(s);
        });
        tag.method_10566("Sides", sides);
        class_2487 choices = new class_2487();
        options.dataChoices().forEach((id, choice) -> choices.method_10582(id.toString(), choice.name()));
        tag.method_10566("DataChoices", choices);
        tag.method_10569("Rate", options.rate());
        tag.method_10556("Sounds", options.sounds());
        tag.method_10556("Particles", options.particles());
        return tag;
    }

    /**
     * Unknown mode, data-choice or side names throw: the enum lookups fail, or requireNonNull
     * fails on the side lookup. The map passed as Map.of() is never serialized and always starts
     * empty after loading.
     */
    public static MaterialOptions options(class_2487 tag) {
        Set<Integer> slots = new HashSet<>();
        for (int slot : tag.method_10561("Protected")) slots.add(slot);
        Set<class_2338> excluded = new HashSet<>();
        for (class_2520 value : tag.method_10554("Excluded", 11)) excluded.add(pos(((class_2495) value).method_10588()));
        Map<class_2338, class_2350> sides = new HashMap<>();
        for (class_2520 value : tag.method_10554("Sides", 10)) {
            class_2487 s = (class_2487) value;
            sides.put(pos(s.method_10561("Pos")), Objects.requireNonNull(class_2350.method_10168(s.method_10558("Side"))));
        }
        Map<class_2960, MaterialOptions.DataChoice> choices = new HashMap<>();
        class_2487 saved = tag.method_10562("DataChoices");
        for (String key : saved.method_10541()) {
            choices.put(new class_2960(key), MaterialOptions.DataChoice.valueOf(saved.method_10558(key)));
        }
        // A missing Rate defaults to 20, and missing Sounds or Particles default to true, so
        // options without these keys still load.
        return new MaterialOptions(MaterialOptions.SourceMode.valueOf(tag.method_10558("Mode")), slots, excluded, sides,
                Map.of(), choices, tag.method_10545("Rate") ? tag.method_10550("Rate") : 20,
                !tag.method_10545("Sounds") || tag.method_10577("Sounds"),
                !tag.method_10545("Particles") || tag.method_10577("Particles"));
    }

    public static int[] pos(class_2338 p) { return new int[] {p.method_10263(), p.method_10264(), p.method_10260()}; }
    /**
     * Any array that is not exactly three long is rejected, which guards every stored position.
     */
    public static class_2338 pos(int[] p) {
        if (p.length != 3) throw new IllegalArgumentException("Invalid position");
        return new class_2338(p[0], p[1], p[2]);
    }

    /**
     * Checks the item registry for the id before fetching it, so an unknown id fails with a
     * message naming it.
     */
    private static class_1792 item(String id) {
        class_2960 key = new class_2960(id);
        if (!class_7923.field_41178.method_10250(key)) throw new IllegalArgumentException("Missing item " + key);
        return class_7923.field_41178.method_10223(key);
    }
}
