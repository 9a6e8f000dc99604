/*
 * Upgrades one block entity or entity compound from a stored data version to the current one by
 * wrapping it in a synthetic container, running the DataFixer, and unwrapping the single result.
 * Versions below 100 first pass through a chunk-shaped wrapper up to version 100. Every
 * non-negative version below current then goes through an envelope whose blocks or entities list
 * holds the payload under nbt, fixed in steps at 1451, 1460 and current. Extra entity passes
 * rename painting motives, convert the old Equipment list, remove Dimension and drop folded
 * fields, each recursing through passengers. Malformed fixer output raises
 * IllegalArgumentException("saved_data").
 */
package com.norlavio.neoforge.schematic;

import com.mojang.datafixers.DataFixUtils;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.norlavio.neoforge.Nbt;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1208;
import net.minecraft.class_155;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_3551;
import net.minecraft.class_3607;

/** Upgrades saved block entity and entity NBT to the current data version with the vanilla DataFixer. */
public final class SavedDataMigration {
    private SavedDataMigration() {
    }

    public static class_2487 blockEntity(class_2487 source, int version) {
        return upgrade(source, version, false);
    }

    public static class_2487 entity(class_2487 source, int version) {
        return upgrade(source, version, true);
    }

    private static class_2487 upgrade(class_2487 source, int version, boolean entity) {
        class_2487 result = source.method_10553();
        int current = class_155.method_16673().comp_4026().comp_4038();
        // A negative version, or one at or above current, skips every fix, so the result is
        // returned with no changes made.
        if (version < 0 || version >= current) {
            return result;
        }
        // This runs before any DataFixer pass, and only for entities stored below 1460.
        if (entity && version < 1460) {
            paintingNames(result);
        }
        if (version < 100) {
            // The same key both places the payload in the wrapper and reads it back from the fixed
            // chunk.
            String key = entity ? "Entities" : "TileEntities";
            class_2499 payloads = new class_2499();
            payloads.add(result);
            class_2487 level = new class_2487();
            level.method_10569("xPos", 0);
            level.method_10569("zPos", 0);
            level.method_10566("Sections", new class_2499());
            level.method_10566("Entities", new class_2499());
            level.method_10566("TileEntities", new class_2499());
            // The three lists start empty, and the chosen one is then replaced by the one-element
            // payload list.
            level.method_10566(key, payloads);
            class_2487 root = new class_2487();
            root.method_10566("Level", level);
            class_2520 updated = (class_2520) class_3551.method_15450().update(
                    class_1208.field_5726, new Dynamic((DynamicOps) class_2509.field_11560, root), version, 100
            ).getValue();
            if (!(updated instanceof class_2487 chunk)) {
                throw new IllegalArgumentException("saved_data");
            }
            class_2499 list = Nbt.list(chunk.method_68568("Level"), key, 10);
            // The fixer must hand back exactly one entry, because an empty or multi-entry list
            // cannot be mapped back to the single input.
            if (list.size() != 1) {
                throw new IllegalArgumentException("saved_data");
            }
            result = list.method_68582(0).method_10553();
            if (entity) {
                legacyEquipment(result);
            }
            // From here on, later checks see 100, not the original version. For example, an input
            // at 50 is fixed 50→100 here, then 100→1451→1460→current below, and removeOldDimension
            // still runs because 100 < 1451.
            version = 100;
        }
        String key = entity ? "entities" : "blocks";
        class_2487 entry = new class_2487();
        entry.method_10566("nbt", result);
        class_2499 entries = new class_2499();
        entries.add(entry);
        class_2487 envelope = new class_2487();
        envelope.method_10566(key, entries);
        Dynamic<class_2520> dynamic = new Dynamic((DynamicOps) class_2509.field_11560, envelope);
        int previous = version;
        // Steps are taken only when they move forward and do not pass current. For example, from
        // 1300 the steps are 1300→1451, 1451→1460, then 1460→current. From 1455, the 1451 step is
        // skipped.
        for (int target : new int[]{1451, 1460, current}) {
            if (target > previous && target <= current) {
                dynamic = class_3551.method_15450().update(class_1208.field_5716, dynamic, previous, target);
                previous = target;
            }
        }
        class_2520 updated = dynamic.getValue();
        if (updated instanceof class_2487 tag) {
            class_2499 converted = Nbt.list(tag, key, 10);
            // The output must still be one entry with a compound nbt, or the payload cannot be
            // recovered.
            if (converted.size() != 1 || !Nbt.has(converted.method_68582(0), "nbt", 10)) {
                throw new IllegalArgumentException("saved_data");
            }
            class_2487 value = converted.method_68582(0).method_68568("nbt").method_10553();
            if (entity && version < 1451) {
                removeOldDimension(value);
            }
            if (entity) {
                dropConsumedFields(value, version);
            }
            return value;
        }
        throw new IllegalArgumentException("saved_data");
    }

    public static void dropConsumedFields(class_2487 entity, int version) {
        // If method_12829 yields null, vanilla is false, so only the passenger recursion below
        // runs.
        class_2960 id = class_2960.method_12829(entity.method_68564("id", ""));
        boolean vanilla = id != null && id.method_12836().equals("minecraft");
        // Below 4301, each old equipment field is removed only when it agrees with the new
        // equipment compound. Old list indices map to slots in the order given.
        if (vanilla && version < 4301) {
            class_2487 equipment = entity.method_68568("equipment");
            folded(entity, equipment, "ArmorItems", true, "feet", "legs", "chest", "head");
            folded(entity, equipment, "HandItems", true, "mainhand", "offhand");
            folded(entity, equipment, "body_armor_item", false, "body");
            folded(entity, equipment, "saddle", false, "saddle");
        }
        // Boats and rafts lose Type only below 4067, but minecarts lose CustomDisplayTile at any
        // version.
        if (version < 4067 && vanilla && (id.method_12832().endsWith("_boat") || id.method_12832().endsWith("_raft"))) {
            entity.method_10551("Type");
        }
        if (vanilla && id.method_12832().endsWith("minecart")) {
            entity.method_10551("CustomDisplayTile");
        }
        for (class_2520 passenger : Nbt.list(entity, "Passengers", 10)) {
            dropConsumedFields((class_2487) passenger, version);
        }
    }

    public static void dropRetiredFields(class_2487 entity) {
    }

    /**
     * The key is removed only when every old item is empty or matches its slot. For example,
     * ArmorItems [{}, {}, chestplate×1, {}] is dropped when equipment.chest holds the same id with
     * count 1, and kept if the count there is 2.
     */
    private static void folded(class_2487 entity, class_2487 equipment, String key, boolean list, String... slots) {
        class_2520 value = entity.method_10580(key);
        if (value == null) {
            return;
        }
        // A list where a single tag is expected, or the reverse, leaves the key in place.
        if (list != value instanceof class_2499) {
            return;
        }
        List<class_2520> items = value instanceof class_2499 tags ? List.copyOf(tags) : List.of(value);
        // More old items than slots means the data cannot be matched slot by slot, so it is kept.
        if (items.size() > slots.length) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof class_2487 item)) {
                return;
            }
            if (!item.method_33133() && !sameItem(item, equipment.method_68568(slots[i]))) {
                return;
            }
        }
        entity.method_10551(key);
    }

    private static boolean sameItem(class_2487 old, class_2487 current) {
        // The old count comes from count, falling back to byte Count and then 1, while the current
        // count defaults to 1. So an old {Count:1b} matches a current item with no count, but an
        // empty current never matches.
        return !current.method_33133()
                && old.method_68564("id", "").equals(current.method_68564("id", ""))
                && old.method_68083("count", old.method_68562("Count", (byte) 1)) == current.method_68083("count", 1);
    }

    private static void paintingNames(class_2487 entity) {
        // Both the bare and the namespaced painting ids qualify, and Motive must be a string. The
        // fix runs on a copy built from the 1460 schema.
        if (Set.of("Painting", "minecraft:painting").contains(entity.method_68564("id", ""))
                && Nbt.has(entity, "Motive", 8)) {
            class_3607 fixer = new class_3607(
                    class_3551.method_15450().getSchema(DataFixUtils.makeKey(1460)), false
            );
            class_2487 fixed = (class_2487) fixer.method_15723(
                    new Dynamic((DynamicOps) class_2509.field_11560, entity.method_10553())
            ).getValue();
            // Only Motive is taken from the fixed copy, so no other field of the entity is
            // replaced.
            entity.method_10566("Motive", fixed.method_10580("Motive").method_10707());
        }
        for (class_2520 child : Nbt.list(entity, "Passengers", 10)) {
            paintingNames((class_2487) child);
        }
        if (Nbt.has(entity, "Riding", 10)) {
            paintingNames(entity.method_68568("Riding"));
        }
    }

    /**
     * A list of up to five compounds is split so that index 0 becomes the main hand, with an empty
     * off hand, and indices 1 to 4 become ArmorItems in order. For example, three entries give
     * hands [e0, {}] and armor [e1, e2, {}, {}]. Any other shape throws
     * IllegalArgumentException("entity_data").
     */
    private static void legacyEquipment(class_2487 entity) {
        if (entity.method_10545("Equipment")) {
            if (!(entity.method_10580("Equipment") instanceof class_2499 list)
                    || (!list.isEmpty() && Nbt.elementType(list) != 10) || list.size() > 5) {
                throw new IllegalArgumentException("entity_data");
            }
            class_2499 hands = new class_2499();
            class_2499 armor = new class_2499();
            for (int i = 0; i < 2; i++) {
                hands.add(i == 0 && !list.isEmpty() ? list.method_10534(0).method_10707() : new class_2487());
            }
            for (int i = 1; i <= 4; i++) {
                armor.add(i < list.size() ? list.method_10534(i).method_10707() : new class_2487());
            }
            entity.method_10566("HandItems", hands);
            entity.method_10566("ArmorItems", armor);
            entity.method_10551("Equipment");
        }
        for (class_2520 passenger : Nbt.list(entity, "Passengers", 10)) {
            legacyEquipment((class_2487) passenger);
        }
        if (Nbt.has(entity, "Riding", 10)) {
            legacyEquipment(entity.method_68568("Riding"));
        }
    }

    /**
     * Recursion follows Passengers only, not Riding.
     */
    private static void removeOldDimension(class_2487 entity) {
        entity.method_10551("Dimension");
        for (class_2520 passenger : Nbt.list(entity, "Passengers", 10)) {
            removeOldDimension((class_2487) passenger);
        }
    }
}
