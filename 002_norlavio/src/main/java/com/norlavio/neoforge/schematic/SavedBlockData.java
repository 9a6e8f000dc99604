package com.norlavio.neoforge.schematic;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.BlockAccess;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1952;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_2589;
import net.minecraft.class_2591;
import net.minecraft.class_2595;
import net.minecraft.class_2601;
import net.minecraft.class_2605;
import net.minecraft.class_2609;
import net.minecraft.class_2611;
import net.minecraft.class_2614;
import net.minecraft.class_2625;
import net.minecraft.class_2627;
import net.minecraft.class_2631;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3719;
import net.minecraft.class_3721;
import net.minecraft.class_3924;
import net.minecraft.class_5455;
import net.minecraft.class_7225;
import net.minecraft.class_7716;
import net.minecraft.class_7923;
import net.minecraft.class_8172;
import net.minecraft.class_8242;
import net.minecraft.class_8526;
import net.minecraft.class_9296;
import net.minecraft.class_9307;

public final class SavedBlockData {
    public static final long MAX_CELL_BYTES = 1L << 18;
    /** Identity and position keys that carry no block entity data of their own. */
    private static final Set<String> META = Set.of("id", "x", "y", "z");
    private static final Set<String> CONTAINER_CONFIG = Set.of("CustomName", "Lock");
    private static final Set<String> CONTAINER_RESOURCES = Set.of("Items", "LootTable", "LootTableSeed");
    private static final ThreadLocal<PendingEntity> PENDING = new ThreadLocal<>();

    private record PendingEntity(class_3218 level, class_2338 position, class_2586 entity) {
    }

    public static boolean pendingWrite(class_1937 level, class_2338 pos) {
        var pending = PENDING.get();
        return pending != null
                && pending.level() == level
                && pending.position().equals(pos);
    }

    public static class_2586 pendingEntity(class_1937 level, class_2338 pos) {
        var pending = PENDING.get();
        return pending != null
                && pending.level() == level
                && pending.position().equals(pos)
                ? pending.entity()
                : null;
    }

    private SavedBlockData() {
    }

    public static final class TransferEvent extends Event {
        public final class_2680 state;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final class_2487 source;
        private class_2487 result;

        private TransferEvent(class_2680 state, class_2487 source,
                              PlacementTransform transform, boolean copyContents) {
            this.state = state;
            this.source = source.method_10553();
            this.transform = transform;
            this.copyContents = copyContents;
        }

        public class_2487 source() {
            return source.method_10553();
        }

        public void resolve(class_2487 data) {
            this.result = Objects.requireNonNull(data).method_10553();
        }
    }

    public static final class RelocationEvent extends Event {
        public final class_2680 state;
        public final class_2338 delta;
        private final class_2487 source;
        private class_2487 result;

        private RelocationEvent(class_2680 state, class_2487 source, class_2338 delta) {
            this.state = state;
            this.source = source.method_10553();
            this.delta = delta.method_10062();
        }

        public class_2487 source() {
            return source.method_10553();
        }

        public void resolve(class_2487 result) {
            this.result = Objects.requireNonNull(result).method_10553();
        }
    }

    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set.of(
            "id", "CustomName", "custom_name", "Lock", "front_text", "back_text", "is_waxed",
            "Text1", "Text2", "Text3", "Text4", "FilteredText1", "FilteredText2",
            "FilteredText3", "FilteredText4", "Color", "GlowingText", "Patterns", "patterns",
            "SkullOwner", "profile", "note_block_sound", "primary_effect", "secondary_effect",
            "Primary", "Secondary", "Levels", "last_interacted_slot", "sherds");

    /** Adjusts saved data for a block moved by delta; data outside the known vanilla keys needs a relocation handler. */
    public static class_2487 relocate(class_2680 state, class_2487 frozen, class_2338 delta) {
        if (delta.equals(class_2338.field_10980) || frozen == null || frozen.method_33133()) {
            return frozen == null ? null : frozen.method_10553();
        }
        if (frozen.method_10541().stream().allMatch(META::contains)) return frozen.method_10553();
        var nativeEntity = fresh(state, class_2338.field_10980);
        if (SavedEntityData.vanillaClass(nativeEntity.getClass())
                && RELOCATION_NATIVE_CONFIG.containsAll(frozen.method_10541())) return frozen.method_10553();
        var event = new RelocationEvent(state, frozen, delta);
        Events.post(event);
        if (event.result == null) throw new IllegalArgumentException("printer_relocation");
        bounded(event.result);
        event.result.method_10582("id",
                class_2591.method_11033(nativeEntity.method_11017()).toString());
        return event.result.method_10553();
    }

    /** Keeps only the settings, and the contents when copying them, allowed for the block entity type. */
    public static class_2487 select(SchematicData.Cell cell, int version, PlacementTransform transform, boolean copyContents) {
        return select(cell, version, transform, copyContents, class_5455.field_40585);
    }

    public static class_2487 select(SchematicData.Cell cell, int version, PlacementTransform transform,
                                    boolean copyContents, class_7225.class_7874 registries) {
        if (!cell.state().method_31709()) {
            if (cell.hasSavedData()) throw new IllegalArgumentException("saved_data");
            return null;
        }
        var fresh = fresh(cell.state(), class_2338.field_10980);
        var expected = class_2591.method_11033(fresh.method_11017()).toString();
        var source = cell.data();
        if (fresh instanceof PrinterBlockEntity) {
            if (source.method_10545("id") && !source.method_10558("id").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            var empty = new class_2487();
            empty.method_10582("id", expected);
            return empty;
        }
        bounded(source);
        if (source.method_33133()) return null;
        if (!source.method_10545("id")) source.method_10582("id", expected);
        var current = class_155.method_16673().method_37912().method_38494();
        if (version >= 0 && version < 1451
                && fresh instanceof class_2631
                && source.method_10573("ExtraType", 8)
                && source.method_10558("ExtraType").isEmpty()) {
            source.method_10551("ExtraType");
        }
        if (version >= 0 && version < current) source = SavedDataMigration.blockEntity(source, version);
        if (!source.method_10558("id").equals(expected)) throw new IllegalArgumentException("data_type");
        if (fresh instanceof class_2573 && version >= 0 && version <= 3818 && source.method_10573("patterns", 9)) {
            source.method_10551("Patterns");
        }
        if (version >= 0 && version < 3439 && fresh instanceof class_2625
                && source.method_10573("front_text", 10)) {
            for (var key : List.of("Text1", "Text2", "Text3", "Text4", "FilteredText1",
                    "FilteredText2", "FilteredText3", "FilteredText4", "Color", "GlowingText")) {
                source.method_10551(key);
            }
        }
        for (var key : List.of("x", "y", "z")) source.method_10551(key);

        var event = new TransferEvent(cell.state(), source, transform, copyContents);
        Events.post(event);
        if (event.result != null) {
            bounded(event.result);
            event.result.method_10582("id", expected);
            return event.result.method_10553();
        }

        var rule = SchematicRules.blockData(fresh.method_11017());
        if (rule == null) {
            var tiles = LittleTilesDataContract.select(cell.state(), source, transform);
            if (tiles != null) {
                bounded(tiles);
                return tiles;
            }
            var contract = SavedEntityData.vanillaClass(fresh.getClass()) ? null
                    : CreateDataContract.select(cell, source, transform, copyContents, registries);
            if (contract != null) {
                bounded(contract);
                return contract;
            }
        }
        Set<String> config = Set.of(), resources = Set.of();
        boolean known = true;
        if (rule != null) {
            config = rule.settings();
            resources = rule.contents();
        } else if (fresh instanceof class_2625) {
            config = Set.of("front_text", "back_text", "is_waxed");
        } else if (fresh instanceof class_2573) {
            config = Set.of("patterns", "CustomName");
        } else if (fresh instanceof class_2631) {
            config = Set.of("profile", "note_block_sound", "custom_name");
        } else if (fresh instanceof class_2614) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "LootTable", "LootTableSeed", "TransferCooldown");
        } else if (fresh instanceof class_2609) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BurnTime", "CookTime", "CookTimeTotal", "RecipesUsed");
        } else if (fresh instanceof class_2589) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BrewTime", "Fuel");
        } else if (fresh instanceof class_2595 || fresh instanceof class_3719
                || fresh instanceof class_2627 || fresh instanceof class_2601) {
            config = CONTAINER_CONFIG;
            resources = CONTAINER_RESOURCES;
        } else if (fresh instanceof class_3924) {
            resources = Set.of("Items", "CookingTimes", "CookingTotalTimes");
        } else if (fresh instanceof class_2605) {
            config = Set.of("CustomName");
        } else if (fresh instanceof class_2580) {
            config = Set.of("primary_effect", "secondary_effect", "Levels", "CustomName", "Lock");
        } else if (fresh instanceof class_2636) {
            config = Set.of("SpawnData", "SpawnPotentials", "Delay", "MinSpawnDelay",
                    "MaxSpawnDelay", "SpawnCount", "MaxNearbyEntities",
                    "RequiredPlayerRange", "SpawnRange");
        } else if (fresh instanceof class_7716) {
            config = Set.of("last_interacted_slot");
            resources = Set.of("Items");
        } else if (fresh instanceof class_8172) {
            config = Set.of("sherds");
            resources = Set.of("item", "LootTable", "LootTableSeed");
        } else if (!(fresh instanceof class_2587) && !(fresh instanceof class_3721) && !(fresh instanceof class_2611)) {
            known = false;
        }

        var selected = new class_2487();
        selected.method_10582("id", expected);
        for (String key : source.method_10541()) {
            if (META.contains(key)) continue;
            if (!config.contains(key) && !(known && copyContents && resources.contains(key))) {
                if (!known || !resources.contains(key)) {
                    if (key.equals("components")
                            && source.method_10580(key) instanceof class_2487 n && n.method_33133()) {
                        continue;
                    }
                    throw new IllegalArgumentException("data_adapter");
                }
                continue;
            }
            selected.method_10566(key, source.method_10580(key).method_10707());
        }
        if (!copyContents && fresh instanceof class_7716) {
            selected.method_10569("last_interacted_slot", -1);
        }
        if (fresh instanceof class_8172 && selected.method_10545("sherds")) {
            var sherds = selected.method_10554("sherds", 8).method_10612();
            if (!(selected.method_10580("sherds") instanceof class_2499)
                    || sherds.size() > 4) throw new IllegalArgumentException("data_invalid");
            while (sherds.size() < 4) sherds.add(class_2519.method_23256("minecraft:brick"));
            for (var sherd : sherds) {
                var id = class_2960.method_12829(sherd.method_10714());
                if (id == null || !class_7923.field_41178.method_10250(id))
                    throw new IllegalArgumentException("data_invalid");
            }
            if (transform.mirrorX() != transform.mirrorZ()) {
                var left = sherds.method_10534(1);
                sherds.method_10606(1, sherds.method_10534(2));
                sherds.method_10606(2, left);
            }
            selected.method_10566("sherds", sherds);
        }
        return selected;
    }

    public static class_2586 fresh(class_2680 state, class_2338 pos) {
        if (!(state.method_26204() instanceof class_2343 block)) {
            throw new IllegalArgumentException("data_type");
        }
        var result = block.method_10123(pos, state);
        if (result == null || !result.method_61176(state)) throw new IllegalArgumentException("data_type");
        return result;
    }

    public static class_2586 detached(class_2680 state, class_2338 pos, class_2487 data,
                                      class_7225.class_7874 registries) {
        var result = fresh(state, pos);
        if (data != null) {
            bounded(data);
            var expected = class_2591.method_11033(result.method_11017()).toString();
            if (data.method_10545("id") && !data.method_10558("id").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            validate(result, data, registries);
            var relocated = data.method_10553();
            relocated.method_10582("id", expected);
            relocated.method_10569("x", pos.method_10263());
            relocated.method_10569("y", pos.method_10264());
            relocated.method_10569("z", pos.method_10260());
            result.method_58690(relocated, registries);
        }
        return result;
    }

    /** Round-trips the data through a fresh block entity until it stops changing. */
    public static class_2487 prepare(class_2680 state, class_2338 pos, class_2487 selected,
                                     class_7225.class_7874 registries) {
        if (!state.method_31709()) {
            if (selected != null && !selected.method_33133()) throw new IllegalArgumentException("data_type");
            return null;
        }
        if (selected != null && LittleTilesDataContract.handles(state)) {
            bounded(selected);
            return selected.method_10553();
        }
        var result = detached(state, pos, selected, registries).method_38243(registries);
        bounded(result);
        for (int pass = 0; pass < 4; pass++) {
            var normalized = detached(state, pos, result, registries).method_38243(registries);
            bounded(normalized);
            if (normalized.equals(result)) return result;
            result = normalized;
        }
        throw new IllegalArgumentException("data_unstable");
    }

    public static class_2487 capture(class_3218 level, class_2338 pos) {
        var entity = level.method_8321(pos);
        if (entity == null) return null;
        var result = entity.method_38243(level.method_30349());
        bounded(result);
        return result;
    }

    /** Removes derived fields before comparing data. */
    public static class_2487 comparable(class_2680 state, class_2487 data) {
        return LittleTilesDataContract.comparable(state, CreateDataContract.comparable(state, comparable(data)));
    }

    public static boolean dataMatches(class_2680 state, class_2487 a, class_2487 b) {
        return Objects.equals(comparable(state, a), comparable(state, b));
    }

    public static boolean exact(class_3218 level, class_2338 pos, class_2680 state, class_2487 data) {
        return level.method_8320(pos).equals(state) && dataMatches(state, capture(level, pos), data);
    }

    public static class_2487 comparable(class_2487 data) {
        if (data == null) return null;
        var copy = data.method_10553();
        switch (copy.method_10558("id")) {
            case "minecraft:beacon" -> copy.method_10551("Levels");
            case "minecraft:mob_spawner" -> copy.method_10551("Delay");
            case "minecraft:hopper" -> copy.method_10551("TransferCooldown");
            default -> {
            }
        }
        SchematicRules.derived(copy.method_10558("id")).forEach(copy::method_10551);
        return copy;
    }

    public static void write(class_3218 level, class_2338 pos, class_2680 state, class_2487 data, int flags) {
        var entity = state.method_31709()
                ? detached(state, pos, data, level.method_30349()) : null;
        var before = level.method_8320(pos);
        var previous = level.method_8321(pos);
        var restoration = BlockAccess.restoring(level);
        var prior = PENDING.get();
        PENDING.set(new PendingEntity(level, pos.method_10062(), entity));
        try {
            if (previous != null) level.method_8544(pos);
            if (!before.equals(state)
                    && !level.method_8652(pos, state, flags)
                    && !level.method_8320(pos).equals(state)) {
                throw new IllegalStateException("placement_failed");
            }
            if (entity != null) {
                if (level.method_8321(pos) != entity) {
                    level.method_8544(pos);
                    level.method_8438(entity);
                }
                entity.method_5431();
                level.method_8413(pos, state, state, flags);
            }
        } catch (RuntimeException ex) {
            if (previous != null
                    && level.method_8320(pos).equals(before)
                    && level.method_8321(pos) == null) {
                level.method_8438(previous);
                previous.method_5431();
            }
            throw ex;
        } finally {
            if (prior == null) PENDING.remove();
            else PENDING.set(prior);
            restoration.close();
        }
    }

    public static boolean configurationMatches(class_3218 level, class_2338 pos, class_2680 state,
                                        class_2487 selected, PlacementTransform transform) {
        if (!state.method_31709()) return level.method_8321(pos) == null;
        if (selected == null || selected.method_33133()) {
            var entity = level.method_8321(pos);
            return entity != null && entity.method_61176(state);
        }
        var actual = capture(level, pos);
        if (actual == null) return false;
        try {
            var filtered = select(new SchematicData.Cell(pos, state, actual),
                    class_155.method_16673().method_37912().method_38494(),
                    new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), false,
                    level.method_30349());
            return Objects.equals(prepare(state, pos, filtered, level.method_30349()),
                    prepare(state, pos, selected, level.method_30349()));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Require operator for spawner payloads and any command-carrying text. */
    public static boolean requiresOperator(class_2487 data) {
        return data != null
                && (data.method_10558("id").equals("minecraft:mob_spawner")
                || command(data));
    }

    private static boolean command(class_2520 tag) {
        if (tag instanceof class_2487 c) {
            for (var key : c.method_10541()) if (command(c.method_10580(key))) return true;
        } else if (tag instanceof class_2499 list) {
            for (var child : list) if (command(child)) return true;
        } else if (tag instanceof class_2519 text) {
            try {
                return commandJson(JsonParser.parseString(text.method_10714()));
            } catch (JsonParseException ignored) {
            }
        }
        return false;
    }
    private static boolean commandJson(JsonElement value) {
        if (value.isJsonObject()) {
            var object = value.getAsJsonObject();
            var action = object.get("action");
            if (action != null && action.isJsonPrimitive()
                    && action.getAsString().equals("run_command")) return true;
            for (var entry : object.entrySet()) if (commandJson(entry.getValue())) return true;
        } else if (value.isJsonArray()) {
            for (var child : value.getAsJsonArray()) if (commandJson(child)) return true;
        }
        return false;
    }

    private static void bounded(class_2487 data) {
        if (data.method_47988() > MAX_CELL_BYTES) throw new IllegalArgumentException("data_budget");
    }

    private static void validate(class_2586 entity, class_2487 data, class_7225.class_7874 registries) {
        try {
            if (entity instanceof class_2636) {
                if (data.method_10545("SpawnData")) {
                    class_1952.field_34460.parse(class_2509.field_11560, data.method_10580("SpawnData")).getOrThrow();
                }
                if (data.method_10545("SpawnPotentials")) {
                    class_1952.field_34461.parse(class_2509.field_11560,
                            data.method_10580("SpawnPotentials")).getOrThrow();
                }
            }
            if (entity instanceof class_8172 && data.method_10545("sherds")) {
                class_8526.field_49414.parse(class_2509.field_11560, data.method_10580("sherds")).getOrThrow();
            }
            var ops = registries.method_57093(class_2509.field_11560);
            if (entity instanceof class_2625) for (var face : List.of("front_text", "back_text")) {
                if (data.method_10545(face)) class_8242.field_43298.parse(ops, data.method_10580(face)).getOrThrow();
            }
            if (entity instanceof class_2573 && data.method_10545("patterns")) {
                class_9307.field_49405.parse(ops, data.method_10580("patterns")).getOrThrow();
            }
            if (entity instanceof class_2631 && data.method_10545("profile")
                    && !class_9296.field_49359.parse(ops, data.method_10580("profile"))
                    .getOrThrow().method_57511()) throw new IllegalArgumentException("profile_incomplete");
            for (var key : List.of("CustomName", "custom_name")) if (data.method_10545(key)
                    && (!data.method_10573(key, 8) || class_2561.class_2562.method_10877(data.method_10558(key), registries) == null)) {
                throw new IllegalArgumentException("Invalid name");
            }
            if (data.method_10545("Items") && entity instanceof class_1263 container) {
                if (!(data.method_10580("Items") instanceof class_2499 list)
                        || !list.isEmpty() && list.method_10601() != 10) {
                    throw new IllegalArgumentException("Invalid inventory");
                }
                var slots = new BitSet();
                for (var entry : list) {
                    var item = (class_2487) entry;
                    int slot = item.method_10571("Slot") & 255;
                    if (!item.method_10573("Slot", 1) || slot >= container.method_5439() || slots.get(slot)) {
                        throw new IllegalArgumentException("Invalid inventory slot");
                    }
                    slots.set(slot);
                    class_1799.field_24671.parse(ops, item).getOrThrow();
                }
            }
        } catch (RuntimeException ex) {
            if ("profile_incomplete".equals(ex.getMessage())) throw ex;
            throw new IllegalArgumentException("data_invalid", ex);
        }
    }
}
