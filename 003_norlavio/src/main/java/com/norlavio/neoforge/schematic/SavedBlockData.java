/*
 * Selects, checks, normalizes, compares and writes the saved data of block entities placed from
 * schematic cells. select reduces a cell's tag to the keys allowed for its entity kind. It first
 * offers a posted TransferEvent, then a SchematicRules rule or a CreateDataContract, then built-in
 * per-class key sets. prepare round-trips that tag through a detached entity until it stops
 * changing, and write installs the state and entity while a thread-local PENDING entry names the
 * position being written. comparable, dataMatches, exact and configurationMatches compare stored
 * data without volatile keys. Every tag that enters or leaves passes the bounded size check.
 */
package com.norlavio.neoforge.schematic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.BlockAccess;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_155;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2512;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2573;
import net.minecraft.class_2580;
import net.minecraft.class_2582;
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

public final class SavedBlockData {
    /**
     * bounded compares a tag's method_47988 against this limit of 262,144 and throws "data_budget"
     * above it; relocate, select, detached, prepare and capture all apply it.
     */
    public static final long MAX_CELL_BYTES = 262_144;
    /**
     * Describes the write in progress on the current thread; entity is null when the written state
     * has no block entity.
     */
    private record PendingEntity(class_3218 level, class_2338 position, class_2586 entity) {}
    /**
     * Set only inside write and restored to its earlier value in write's finally block, so a write
     * nested on the same thread unwinds to the outer entry instead of clearing it.
     */
    private static final ThreadLocal<PendingEntity> PENDING = new ThreadLocal<>();
    /**
     * Matches the level by identity and the position by equals, so it is true only while this
     * thread is inside write for that exact level and position, even when that write carries no
     * entity.
     */
    public static boolean pendingWrite(class_1937 level, class_2338 pos) {
        PendingEntity pending = PENDING.get();
        return pending != null && pending.level() == level && pending.position().equals(pos);
    }
    /**
     * Uses the same match as pendingWrite, but returns null both when nothing matches and when the
     * matching write has no entity; use pendingWrite to tell these apart.
     */
    public static class_2586 pendingEntity(class_1937 level, class_2338 pos) {
        PendingEntity pending = PENDING.get();
        return pending != null && pending.level() == level && pending.position().equals(pos)
            ? pending.entity()
            : null;
    }
    /**
     * Type id and coordinate keys, which select never copies and which relocate treats as carrying
     * no position-dependent data.
     */
    private static final Set<String> META = Set.of("id", "x", "y", "z");
    /**
     * Container keys that select keeps whatever copyContents is, unlike CONTAINER_RESOURCES, which
     * it keeps only when copyContents is true and otherwise drops without error.
     */
    private static final Set<String> CONTAINER_CONFIG = Set.of("CustomName", "Lock");
    private static final Set<String> CONTAINER_RESOURCES = Set.of("Items", "LootTable", "LootTableSeed");

    private SavedBlockData() {
    }
    /**
     * Posted by select before any built-in rule; a listener that calls resolve replaces the whole
     * selection, after which select only bounds it and forces the expected id.
     */
    public static final class TransferEvent extends Event {
        public final class_2680 state;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final class_2487 source;
        private class_2487 result;

        /**
         * Private so only select creates it; the source it stores is method_10553 of the working
         * tag, so later edits by select do not reach listeners.
         */
        private TransferEvent(class_2680 state, class_2487 source,
            PlacementTransform transform, boolean copyContents) {
            this.state = state;
            this.source = source.method_10553();
            this.transform = transform;
            this.copyContents = copyContents;
        }

        /**
         * Returns method_10553 of the stored tag on each call, not the field, so one listener's
         * edits do not reach the field that source() reads for later listeners.
         */
        public class_2487 source() { return source.method_10553(); }

        /**
         * Null is rejected; a later call replaces an earlier one, and storing method_10553 keeps
         * later edits to the argument out of the result.
         */
        public void resolve(class_2487 data) {
            result = Objects.requireNonNull(data).method_10553();
        }
    }

    /**
     * Posted by relocate when data may depend on position; if no listener calls resolve, relocate
     * throws "printer_relocation".
     */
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

        public class_2487 source() { return source.method_10553(); }

        public void resolve(class_2487 result) {
            this.result = Objects.requireNonNull(result).method_10553();
        }
    }

    /**
     * Keys that relocate reuses unchanged for entities whose class lies in a net.minecraft
     * package; x, y and z are absent, so a native tag that still holds coordinates goes to the
     * event path.
     */
    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set.of("id", "CustomName", "custom_name",
        "Lock", "front_text", "back_text", "is_waxed", "Text1", "Text2", "Text3", "Text4",
        "FilteredText1", "FilteredText2", "FilteredText3", "FilteredText4", "Color", "GlowingText",
        "Patterns", "patterns", "SkullOwner", "profile", "note_block_sound", "primary_effect",
        "secondary_effect", "Primary", "Secondary", "Levels", "last_interacted_slot", "sherds");

    /**
     * Moves saved data by delta. A zero delta, or a null or empty tag, returns the input as is
     * (null stays null), as does a tag holding only META keys. For native classes whose keys all
     * lie in RELOCATION_NATIVE_CONFIG, the tag is also kept; for example {id, CustomName} with
     * delta (1,0,0) is kept, but {id, Items} must be resolved by a RelocationEvent listener.
     */
    public static class_2487 relocate(class_2680 state, class_2487 frozen,
        class_2338 delta) {
        if (delta.equals(class_2338.field_10980) || frozen == null || frozen.method_33133()) {
            return frozen == null ? null : frozen.method_10553();
        }
        if (frozen.method_10541().stream().allMatch(META::contains)) return frozen.method_10553();
        // Built at the origin only to learn the class and type id; fresh throws "data_type" if the
        // state yields no matching entity.
        class_2586 nativeEntity = fresh(state, class_2338.field_10980);
        if (nativeEntity.getClass().getPackageName().startsWith("net.minecraft.")
            && RELOCATION_NATIVE_CONFIG.containsAll(frozen.method_10541())) {
            return frozen.method_10553();
        }
        RelocationEvent event = new RelocationEvent(state, frozen, delta);
        Events.post(event);
        if (event.result == null) throw new IllegalArgumentException("printer_relocation");
        bounded(event.result);
        // Overwrites the id after the listener, so a listener can change fields but not the entity
        // type.
        event.result.method_10582("id", class_2591.method_11033(nativeEntity.method_11017()).toString());
        return event.result.method_10553();
    }

    public static class_2487 select(SchematicData.Cell cell, int version,
        PlacementTransform transform, boolean copyContents) {
        // Same as the five-argument select, with the registries taken from class_5455.field_40585.
        return select(cell, version, transform, copyContents, class_5455.field_40585);
    }

    public static class_2487 select(SchematicData.Cell cell, int version,
        PlacementTransform transform, boolean copyContents,
        class_7225.class_7874 registries) {
        // A state without a block entity accepts no saved data: null when the cell has none,
        // "saved_data" otherwise.
        if (!cell.state().method_31709()) {
            if (cell.hasSavedData()) throw new IllegalArgumentException("saved_data");
            return null;
        }
        class_2586 fresh = fresh(cell.state(), class_2338.field_10980);
        String expected = class_2591.method_11033(fresh.method_11017()).toString();
        class_2487 source = cell.data();
        // Entities of this class keep no stored fields; a conflicting id still throws, and the
        // result is a tag holding only the expected id.
        if (fresh instanceof PrinterBlockEntity) {
            if (source.method_10545("id") && !source.method_10558("id").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            class_2487 empty = new class_2487();
            empty.method_10582("id", expected);
            return empty;
        }
        bounded(source);
        // An empty tag, checked after the size check, yields null rather than an id-only tag.
        if (source.method_33133()) return null;
        // A missing id is filled in first, so the migration and the id comparison below both see
        // the expected type.
        if (!source.method_10545("id")) source.method_10582("id", expected);
        // current is the version reported through class_155. A smaller non-negative version
        // triggers migration, and a negative version skips every version-gated step below.
        int current = class_155.method_16673().method_37912().method_38494();
        // Runs before migration, so SavedDataMigration never receives an empty ExtraType on a
        // class_2631 entity from a version below 1451.
        if (version >= 0 && version < 1451
            && fresh instanceof class_2631
            && source.method_10573("ExtraType", 8)
            && source.method_10558("ExtraType").isEmpty()) {
            source.method_10551("ExtraType");
        }
        if (version >= 0 && version < current) {
            source = SavedDataMigration.blockEntity(source, version);
        }
        // Checked after migration, so a migrated tag must end up with the same id the fresh entity
        // reports.
        if (!source.method_10558("id").equals(expected)) {
            throw new IllegalArgumentException("data_type");
        }
        // For old class_2625 data that already has front_text, the legacy keys are removed;
        // otherwise they fall outside that class's config set and the loop below would throw
        // "data_adapter".
        if (version >= 0 && version < 3439 && fresh instanceof class_2625
            && source.method_10573("front_text", 10)) {
            for (String key : List.of("Text1", "Text2", "Text3", "Text4",
                "FilteredText1", "FilteredText2", "FilteredText3", "FilteredText4",
                "Color", "GlowingText")) source.method_10551(key);
        }
        // Coordinates are removed before the event, so listeners, rules and contracts all see
        // position-free data.
        for (String key : List.of("x", "y", "z")) source.method_10551(key);
        TransferEvent event = new TransferEvent(cell.state(), source, transform, copyContents);
        Events.post(event);
        if (event.result != null) {
            bounded(event.result);
            event.result.method_10582("id", expected);
            return event.result.method_10553();
        }
        // A contract is tried only when no rule exists and the class is outside net.minecraft
        // packages; a null contract falls through to the built-in key sets.
        SchematicRules.Data rule = SchematicRules.blockData(fresh.method_11017());
        class_2487 contract = rule == null
            && !fresh.getClass().getPackageName().startsWith("net.minecraft.")
            ? CreateDataContract.select(cell, source, transform, copyContents, registries)
            : null;
        if (contract != null) {
            bounded(contract);
            return contract;
        }
        Set<String> config = Set.of();
        Set<String> resources = Set.of();
        // Stays true for every listed class; an unlisted class sets it to false, so any key other
        // than META keys or an empty components compound makes the loop throw "data_adapter".
        boolean known = true;
        if (rule != null) {
            // A rule's settings act as config and its contents as resources, replacing every
            // built-in branch below.
            config = rule.settings();
            resources = rule.contents();
        }
        else if (fresh instanceof class_2625) config = Set.of("front_text", "back_text", "is_waxed");
        else if (fresh instanceof class_2573) config = Set.of("Patterns", "CustomName");
        else if (fresh instanceof class_2631) config = Set.of("SkullOwner", "note_block_sound", "CustomName");
        else if (fresh instanceof class_2614) {
            config = CONTAINER_CONFIG;
            // TransferCooldown counts as contents here, so it is dropped unless copyContents is
            // true, and comparable also ignores it for "minecraft:hopper".
            resources = Set.of("Items", "LootTable", "LootTableSeed", "TransferCooldown");
        } else if (fresh instanceof class_2609) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BurnTime", "CookTime", "CookTimeTotal", "RecipesUsed");
        } else if (fresh instanceof class_2589) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BrewTime", "Fuel");
        } else if (fresh instanceof class_2595
            || fresh instanceof class_3719
            || fresh instanceof class_2627
            || fresh instanceof class_2601) {
            config = CONTAINER_CONFIG;
            resources = CONTAINER_RESOURCES;
        } else if (fresh instanceof class_3924) resources = Set.of("Items", "CookingTimes", "CookingTotalTimes");
        else if (fresh instanceof class_2605) config = Set.of("CustomName");
        else if (fresh instanceof class_2580) config = Set.of("Primary", "Secondary", "Levels", "CustomName", "Lock");
        else if (fresh instanceof class_2636) config = Set.of("SpawnData", "SpawnPotentials", "Delay", "MinSpawnDelay",
            "MaxSpawnDelay", "SpawnCount", "MaxNearbyEntities", "RequiredPlayerRange", "SpawnRange");
        else if (fresh instanceof class_7716) {
            // last_interacted_slot is kept as config, but is set back to -1 after the loop
            // whenever contents are not copied.
            config = Set.of("last_interacted_slot");
            resources = Set.of("Items");
        }
        else if (fresh instanceof class_8172) {
            config = Set.of("sherds");
            // Here the contents key is item, not Items.
            resources = Set.of("item", "LootTable", "LootTableSeed");
        }
        else if (fresh instanceof class_2587 || fresh instanceof class_3721 || fresh instanceof class_2611) {
            // known types whose saved fields are all dropped
        }
        else known = false;

        // Config keys are always kept, resource keys only when copyContents is true, and anything
        // else throws. For example, a chest tag {id, x, y, z, CustomName, Items} with copyContents
        // false becomes {id, CustomName}, and with true it also keeps Items.
        class_2487 selected = new class_2487();
        selected.method_10582("id", expected);
        for (String key : source.method_10541()) {
            if (META.contains(key)) continue;
            if (config.contains(key) || known && copyContents && resources.contains(key)) {
                selected.method_10566(key, source.method_10580(key).method_10707());
            } else if (known && resources.contains(key)
                || key.equals("components") && source.method_10580(key) instanceof class_2487 n && n.method_33133()) {
                // uncopied contents and empty components are skipped
            }
            else throw new IllegalArgumentException("data_adapter");
        }
        // Runs after the loop, so it also adds the key when the source lacked it.
        if (!copyContents && fresh instanceof class_7716) selected.method_10569("last_interacted_slot", -1);
        if (fresh instanceof class_8172 && selected.method_10545("sherds")) {
            // The instanceof test on the next line guards this read, because the list read with
            // method_10554 does not show whether the stored sherds tag was a list at all.
            class_2499 sherds = selected.method_10554("sherds", 8).method_10612();
            if (!(selected.method_10580("sherds") instanceof class_2499) || sherds.size() > 4) {
                throw new IllegalArgumentException("data_invalid");
            }
            while (sherds.size() < 4) sherds.add(class_2519.method_23256("minecraft:brick"));
            for (class_2520 sherd : sherds) {
                // Each entry must parse through class_2960.method_12829 and be present in
                // class_7923.field_41178, or "data_invalid" is thrown.
                class_2960 id = class_2960.method_12829(sherd.method_10714());
                if (id == null || !class_7923.field_41178.method_10250(id)) {
                    throw new IllegalArgumentException("data_invalid");
                }
            }
            // Entries 1 and 2 are swapped only when exactly one axis is mirrored: [a,b,c,d] with
            // mirrorX only becomes [a,c,b,d], while mirroring both axes leaves it as is.
            if (transform.mirrorX() != transform.mirrorZ()) {
                class_2520 left = sherds.method_10534(1);
                sherds.method_10606(1, sherds.method_10534(2));
                sherds.method_10606(2, left);
            }
            selected.method_10566("sherds", sherds);
        }
        return selected;
    }

    /**
     * The block must implement class_2343 and produce a non-null entity whose type accepts this
     * state (method_20526); otherwise "data_type" is thrown. Callers use this both to build
     * entities and to learn the expected id.
     */
    public static class_2586 fresh(class_2680 state, class_2338 pos) {
        if (!(state.method_26204() instanceof class_2343 block)) {
            throw new IllegalArgumentException("data_type");
        }
        class_2586 result = block.method_10123(pos, state);
        if (result == null || !result.method_11017().method_20526(state)) {
            throw new IllegalArgumentException("data_type");
        }
        return result;
    }

    /**
     * Builds an entity at pos outside any level and, when data is given, loads it after the size,
     * id and validate checks. The id and coordinates are written into method_10553 of data, not
     * into data itself; for pos (5,64,-2) the loaded tag gets x=5, y=64, z=-2.
     */
    public static class_2586 detached(class_2680 state, class_2338 pos,
        class_2487 data, class_7225.class_7874 registries) {
        class_2586 result = fresh(state, pos);
        if (data != null) {
            bounded(data);
            String expected = class_2591.method_11033(result.method_11017()).toString();
            if (data.method_10545("id") && !data.method_10558("id").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            validate(result, data, registries);
            class_2487 relocated = data.method_10553();
            relocated.method_10582("id", expected);
            relocated.method_10569("x", pos.method_10263());
            relocated.method_10569("y", pos.method_10264());
            relocated.method_10569("z", pos.method_10260());
            result.method_11014(relocated);
        }
        return result;
    }

    /**
     * Loads selected into a detached entity and saves it (method_38243), then repeats until a save
     * equals the tag it was loaded from. There are at most four more passes, five detached builds
     * in total, and "data_unstable" is thrown if no pass settles. A state without an entity
     * accepts only null or empty data.
     */
    public static class_2487 prepare(class_2680 state, class_2338 pos, class_2487 selected,
        class_7225.class_7874 registries) {
        if (!state.method_31709()) {
            if (selected != null && !selected.method_33133()) throw new IllegalArgumentException("data_type");
            return null;
        }
        class_2487 result = detached(state, pos, selected, registries).method_38243();
        bounded(result);
        for (int pass = 0; pass < 4; pass++) {
            class_2487 normalized = detached(state, pos, result, registries).method_38243();
            bounded(normalized);
            if (normalized.equals(result)) return result;
            result = normalized;
        }
        throw new IllegalArgumentException("data_unstable");
    }

    /**
     * Null when the level has no entity at pos; an oversized saved tag throws "data_budget"
     * instead of being returned.
     */
    public static class_2487 capture(class_3218 level, class_2338 pos) {
        class_2586 entity = level.method_8321(pos);
        if (entity == null) return null;
        class_2487 result = entity.method_38243();
        bounded(result);
        return result;
    }

    /**
     * Strips the generic volatile keys first, then lets CreateDataContract normalize the result
     * for this state.
     */
    public static class_2487 comparable(class_2680 state, class_2487 data) {
        return CreateDataContract.comparable(state, comparable(data));
    }

    public static boolean dataMatches(class_2680 state, class_2487 a, class_2487 b) {
        return Objects.equals(comparable(state, a), comparable(state, b));
    }

    /**
     * Needs both an equal block state and matching data; capture can throw "data_budget" for an
     * oversized entity.
     */
    public static boolean exact(class_3218 level, class_2338 pos, class_2680 state, class_2487 data) {
        return level.method_8320(pos).equals(state) && dataMatches(state, capture(level, pos), data);
    }

    /**
     * Edits method_10553 of data, never data itself. It removes the keys listed here for three ids
     * plus any keys SchematicRules.derived names for the id, so these values do not affect
     * equality.
     */
    public static class_2487 comparable(class_2487 data) {
        if (data == null) return null;
        class_2487 copy = data.method_10553();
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

    public static void write(class_3218 level, class_2338 pos, class_2680 state,
        class_2487 data, int flags) {
        // The entity is built and validated before the level is touched, so bad data throws
        // without changing the world.
        class_2586 entity = state.method_31709()
            ? detached(state, pos, data, level.method_30349())
            : null;
        class_2680 before = level.method_8320(pos);
        class_2586 previous = level.method_8321(pos);
        BlockAccess.Restoration restoration = BlockAccess.restoring(level);
        PendingEntity prior = PENDING.get();
        // method_10062 of pos is stored in the entry, and it is set before any level call, so code
        // reached during method_8652 can find this entity through pendingEntity.
        PENDING.set(new PendingEntity(level, pos.method_10062(), entity));
        try {
            // The old entity is removed first, and the catch block below relies on that to put it
            // back when placement fails.
            if (previous != null) level.method_8544(pos);
            // A false result from method_8652 is tolerated when the level already holds the
            // requested state; placement is skipped entirely when the state is unchanged.
            if (!before.equals(state) && !level.method_8652(pos, state, flags)
                && !level.method_8320(pos).equals(state)) {
                throw new IllegalStateException("placement_failed");
            }
            if (entity != null) {
                // If placement left a different entity (or none) at pos, it is replaced by the
                // prepared one; either way the entity is marked changed and the update is sent.
                if (level.method_8321(pos) != entity) {
                    level.method_8544(pos);
                    level.method_8438(entity);
                }
                entity.method_5431();
                level.method_8413(pos, state, state, flags);
            }
        } catch (RuntimeException ex) {
            // The previous entity is put back only if the block state is still the original and no
            // entity occupies pos, so a partial placement is not overwritten.
            if (previous != null && level.method_8320(pos).equals(before) && level.method_8321(pos) == null) {
                level.method_8438(previous);
                previous.method_5431();
            }
            throw ex;
        } finally {
            // Restoring rather than clearing keeps an outer write's entry valid for nested writes;
            // the restoration from BlockAccess is closed on every path.
            if (prior == null) PENDING.remove();
            else PENDING.set(prior);
            restoration.close();
        }
    }

    /**
     * Compares only configuration. The live entity's data is passed through select at the current
     * version with an identity transform and copyContents false, and both sides are then
     * normalized by prepare. Any IllegalArgumentException along the way counts as a mismatch. With
     * null or empty selected, any entity whose type accepts the state matches.
     */
    public static boolean configurationMatches(class_3218 level, class_2338 pos,
        class_2680 state, class_2487 selected, PlacementTransform transform) {
        if (!state.method_31709()) return level.method_8321(pos) == null;
        if (selected == null || selected.method_33133()) {
            class_2586 entity = level.method_8321(pos);
            return entity != null && entity.method_11017().method_20526(state);
        }
        class_2487 actual = capture(level, pos);
        if (actual == null) return false;
        try {
            class_2487 filtered = select(
                new SchematicData.Cell(pos, state, actual),
                class_155.method_16673().method_37912().method_38494(),
                new PlacementTransform(new GridPos(0, 0, 0), 0, false, false),
                false);
            return Objects.equals(
                prepare(state, pos, filtered, level.method_30349()),
                prepare(state, pos, selected, level.method_30349()));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * True for spawner data, or when any string nested anywhere in the tag parses as JSON that
     * holds an object whose action is "run_command".
     */
    public static boolean requiresOperator(class_2487 data) {
        return data != null
            && (data.method_10558("id").equals("minecraft:mob_spawner") || command(data));
    }

    /**
     * Walks compounds and lists recursively; strings that fail to parse as JSON and every other
     * tag type count as harmless. For example, a string {"clickEvent":{"action":"run_command"}}
     * returns true.
     */
    private static boolean command(class_2520 tag) {
        if (tag instanceof class_2487 c) {
            for (String key : c.method_10541()) if (command(c.method_10580(key))) return true;
        } else if (tag instanceof class_2499 list) {
            for (class_2520 child : list) if (command(child)) return true;
        } else if (tag instanceof class_2519 text) {
            try { return commandJson(JsonParser.parseString(text.method_10714())); }
            catch (JsonParseException e) { return false; }
        }
        return false;
    }

    /**
     * An action counts only as a JSON primitive equal to "run_command"; other objects and arrays
     * are searched at every depth, and bare primitives give false.
     */
    private static boolean commandJson(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            JsonElement action = object.get("action");
            if (action != null && action.isJsonPrimitive()
                && action.getAsString().equals("run_command")) return true;
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if (commandJson(e.getValue())) return true;
            }
        } else if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) if (commandJson(e)) return true;
        }
        return false;
    }

    private static void bounded(class_2487 data) {
        if (data.method_47988() > MAX_CELL_BYTES) throw new IllegalArgumentException("data_budget");
    }

    /**
     * Per-kind structural checks before data is loaded. Every RuntimeException, including the ones
     * thrown here, is rewrapped as "data_invalid" with the original as cause. The only exception
     * is "profile_incomplete", which passes through unchanged so callers can tell it apart.
     */
    private static void validate(class_2586 entity, class_2487 data,
        class_7225.class_7874 registries) {
        try {
            class_2509 ops = class_2509.field_11560;
            if (entity instanceof class_2625) {
                for (String face : List.of("front_text", "back_text")) {
                    if (data.method_10545(face)) {
                        // Each present sign face must decode through class_8242.field_43298;
                        // getOrThrow turns a decode error into an exception.
                        class_8242.field_43298.parse(ops, data.method_10580(face))
                            .getOrThrow(false, message -> {});
                    }
                }
            }
            if (entity instanceof class_2573 && data.method_10545("Patterns")) {
                // A non-empty list must report element type 10 before the cast below; each pattern
                // needs a Color of type 3 in 0..15 and a Pattern that class_2582.method_10946
                // resolves.
                if (!(data.method_10580("Patterns") instanceof class_2499 patterns)
                    || !patterns.isEmpty() && patterns.method_10601() != 10) {
                    throw new IllegalArgumentException("Invalid banner patterns");
                }
                for (class_2520 raw : patterns) {
                    class_2487 pattern = (class_2487) raw;
                    if (!pattern.method_10573("Color", 3)
                        || pattern.method_10550("Color") < 0 || pattern.method_10550("Color") > 15
                        || class_2582.method_10946(pattern.method_10558("Pattern")) == null) {
                        throw new IllegalArgumentException("Invalid banner pattern");
                    }
                }
            }
            // SkullOwner must have type 10 and be accepted by class_2512.method_10683.
            if (entity instanceof class_2631 && data.method_10545("SkullOwner")
                && (!data.method_10573("SkullOwner", 10)
                    || class_2512.method_10683(data.method_10562("SkullOwner")) == null)) {
                throw new IllegalArgumentException("Invalid skull profile");
            }
            if (entity instanceof class_2631 && data.method_10545("SkullOwner")) {
                GameProfile profile = class_2512.method_10683(data.method_10562("SkullOwner"));
                // A profile with a non-blank name must also be complete and carry a textures
                // property; a nameless profile passes.
                if (profile.getName() != null && !profile.getName().isBlank()
                    && (!profile.isComplete() || !profile.getProperties().containsKey("textures"))) {
                    throw new IllegalArgumentException("profile_incomplete");
                }
            }
            // Both name keys are checked: each must have type 8 and parse through
            // class_2561.class_2562.method_10877.
            for (String key : List.of("CustomName", "custom_name")) {
                if (data.method_10545(key)
                    && (!data.method_10573(key, 8)
                        || class_2561.class_2562.method_10877(data.method_10558(key)) == null)) {
                    throw new IllegalArgumentException("Invalid name");
                }
            }
            // Items is checked only for entities that are class_1263; each entry needs a Slot of
            // type 1 that is below method_5439 and not used twice.
            if (data.method_10545("Items") && entity instanceof class_1263 container) {
                if (!(data.method_10580("Items") instanceof class_2499 list)
                    || !list.isEmpty() && list.method_10601() != 10) {
                    throw new IllegalArgumentException("Invalid inventory");
                }
                BitSet slots = new BitSet();
                for (class_2520 entry : list) {
                    class_2487 item = (class_2487) entry;
                    // Masking maps a stored byte of -1 to 255, so negative slots are range-checked
                    // as large ones.
                    int slot = item.method_10571("Slot") & 255;
                    if (!item.method_10573("Slot", 1)
                        || slot >= container.method_5439() || slots.get(slot)) {
                        throw new IllegalArgumentException("Invalid inventory slot");
                    }
                    slots.set(slot);
                    // An entry whose stack method_7915 reads back as empty (method_7960) is
                    // rejected rather than dropped.
                    if (class_1799.method_7915(item).method_7960()) {
                        throw new IllegalArgumentException("Invalid inventory item");
                    }
                }
            }
        } catch (RuntimeException ex) {
            if ("profile_incomplete".equals(ex.getMessage())) throw ex;
            throw new IllegalArgumentException("data_invalid", ex);
        }
    }
}
