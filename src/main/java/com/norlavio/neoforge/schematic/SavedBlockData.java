/*
 * Turns saved block entity NBT from schematic cells into data that can be placed, installs it in a
 * server level, and compares placed data with expected data. select filters a cell's tag, after
 * migration and after event handlers or data contracts get a chance to answer, down to the
 * settings and contents allowed for its block entity type. prepare round-trips that result through
 * detached block entities until it is stable. write installs the block and entity while a
 * thread-local marks the pending write. The comparison helpers strip derived fields first. Size
 * checks go through bounded, and rejections are IllegalArgumentException with short codes.
 */
package com.norlavio.neoforge.schematic;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.VersionBridge;
import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.platform.BlockAccess;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BellBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SavedBlockData {
    /**
     * Limit of 1 << 18 = 262144 bytes that bounded applies to a tag's sizeInBytes.
     */
    public static final long MAX_CELL_BYTES = 1L << 18;
    /** Identity and position keys that carry no block entity data of their own. */
    private static final Set<String> META = Set.of("id", "x", "y", "z");
    /**
     * Container settings, kept whether or not contents are copied.
     */
    private static final Set<String> CONTAINER_CONFIG = Set.of("CustomName", "Lock");
    /**
     * Container contents keys, kept only when select is asked to copy contents.
     */
    private static final Set<String> CONTAINER_RESOURCES = Set.of("Items", "LootTable", "LootTableSeed");
    /**
     * Per-thread record of the write in progress, so code reached during setBlock can ask
     * pendingWrite or pendingEntity. write saves and restores the earlier value, so nested writes
     * unwind correctly.
     */
    private static final ThreadLocal<PendingEntity> PENDING = new ThreadLocal<>();

    private record PendingEntity(ServerLevel level, BlockPos position, BlockEntity entity) {
    }

    /**
     * True only for the same level instance (reference comparison) and an equal position.
     */
    public static boolean pendingWrite(Level level, BlockPos pos) {
        var pending = PENDING.get();
        return pending != null
                && pending.level() == level
                && pending.position().equals(pos);
    }

    /**
     * Returns the entity write is about to install, or null when nothing matches. It is also null
     * when the written state has no block entity.
     */
    public static BlockEntity pendingEntity(Level level, BlockPos pos) {
        var pending = PENDING.get();
        return pending != null
                && pending.level() == level
                && pending.position().equals(pos)
                ? pending.entity()
                : null;
    }

    private SavedBlockData() {
    }

    /**
     * Posted by select before its built-in rules run. A handler reads a copy through source() and
     * answers with resolve. A non-null result replaces all further selection, is size-checked, and
     * gets its id overwritten with the expected type. Copies on entry and on read keep handlers
     * from editing select's tag.
     */
    public static final class TransferEvent extends Event {
        public final BlockState state;
        public final PlacementTransform transform;
        public final boolean copyContents;
        private final CompoundTag source;
        private CompoundTag result;

        private TransferEvent(BlockState state, CompoundTag source,
                              PlacementTransform transform, boolean copyContents) {
            this.state = state;
            this.source = source.copy();
            this.transform = transform;
            this.copyContents = copyContents;
        }

        public CompoundTag source() {
            return source.copy();
        }

        public void resolve(CompoundTag data) {
            this.result = Objects.requireNonNull(data).copy();
        }
    }

    /**
     * Posted by relocate for data that is not known to be position-free. Unlike TransferEvent,
     * leaving it unresolved is a failure.
     */
    public static final class RelocationEvent extends Event {
        public final BlockState state;
        public final BlockPos delta;
        private final CompoundTag source;
        private CompoundTag result;

        private RelocationEvent(BlockState state, CompoundTag source, BlockPos delta) {
            this.state = state;
            this.source = source.copy();
            this.delta = delta.immutable();
        }

        public CompoundTag source() {
            return source.copy();
        }

        public void resolve(CompoundTag result) {
            this.result = Objects.requireNonNull(result).copy();
        }
    }

    /**
     * When a vanilla-class entity's tag uses only these keys, relocate returns it unchanged
     * without posting an event.
     */
    private static final Set<String> RELOCATION_NATIVE_CONFIG = Set.of(
            "id", "CustomName", "custom_name", "Lock", "front_text", "back_text", "is_waxed",
            "Text1", "Text2", "Text3", "Text4", "FilteredText1", "FilteredText2",
            "FilteredText3", "FilteredText4", "Color", "GlowingText", "Patterns", "patterns",
            "SkullOwner", "profile", "note_block_sound", "primary_effect", "secondary_effect",
            "Primary", "Secondary", "Levels", "last_interacted_slot", "sherds");

    /** Adjusts saved data for a block moved by delta; data outside the known vanilla keys needs a relocation handler. */
    public static CompoundTag relocate(BlockState state, CompoundTag frozen, BlockPos delta) {
        // Zero delta, null or empty data need no work: null stays null, anything else is returned
        // as a copy.
        if (delta.equals(BlockPos.ZERO) || frozen == null || frozen.isEmpty()) {
            return frozen == null ? null : frozen.copy();
        }
        // A tag with only id and coordinates is returned as is; x, y and z are not shifted here.
        if (frozen.keySet().stream().allMatch(META::contains)) return frozen.copy();
        // Throws data_type when the state cannot create a matching block entity.
        var nativeEntity = fresh(state, BlockPos.ZERO);
        if (SavedEntityData.vanillaClass(nativeEntity.getClass())
                && RELOCATION_NATIVE_CONFIG.containsAll(frozen.keySet())) return frozen.copy();
        var event = new RelocationEvent(state, frozen, delta);
        Events.post(event);
        // No handler resolved the event, so the data cannot be moved.
        if (event.result == null) throw new IllegalArgumentException("printer_relocation");
        bounded(event.result);
        // The id is forced to the state's block entity type, so a handler cannot change the type.
        event.result.putString("id",
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(nativeEntity.getType()).toString());
        return event.result.copy();
    }

    /** Keeps only the settings, and the contents when copying them, allowed for the block entity type. */
    public static CompoundTag select(SchematicData.Cell cell, int version, PlacementTransform transform, boolean copyContents) {
        // Passes RegistryAccess.EMPTY; of the code shown, registries reach only
        // CreateDataContract.
        return select(cell, version, transform, copyContents, RegistryAccess.EMPTY);
    }

    public static CompoundTag select(SchematicData.Cell cell, int version, PlacementTransform transform,
                                    boolean copyContents, HolderLookup.Provider registries) {
        // Saved data on a state without a block entity is rejected; otherwise there is nothing to
        // select.
        if (!cell.state().hasBlockEntity()) {
            if (cell.hasSavedData()) throw new IllegalArgumentException("saved_data");
            return null;
        }
        var fresh = fresh(cell.state(), BlockPos.ZERO);
        var expected = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(fresh.getType()).toString();
        var source = cell.data();
        // Printer data is never copied. Only the id survives, but a conflicting id is still
        // rejected.
        if (fresh instanceof PrinterBlockEntity) {
            if (source.contains("id") && !source.getStringOr("id", "").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            var empty = new CompoundTag();
            empty.putString("id", expected);
            return empty;
        }
        // Later steps add an id to this tag and remove keys from it.
        bounded(source);
        // An empty tag means there is nothing to transfer.
        if (source.isEmpty()) return null;
        // A missing id defaults to the expected type, so migration and the type check below have
        // one to read.
        if (!source.contains("id")) source.putString("id", expected);
        var current = SharedConstants.getCurrentVersion().dataVersion().version();
        // For skull data from versions 0 to 1450, an empty-string ExtraType is dropped before
        // migration runs.
        if (version >= 0 && version < 1451
                && fresh instanceof SkullBlockEntity
                && Nbt.has(source, "ExtraType", Tag.TAG_STRING)
                && source.getStringOr("ExtraType", "").isEmpty()) {
            source.remove("ExtraType");
        }
        // A negative version skips migration. Versions below the running data version are
        // migrated, and equal or newer ones pass unchanged.
        if (version >= 0 && version < current) source = SavedDataMigration.blockEntity(source, version);
        // The type check runs after migration, so a tag whose id names another block entity fails
        // with data_type.
        if (!source.getStringOr("id", "").equals(expected)) throw new IllegalArgumentException("data_type");
        // Banner data up to version 3818 that already has a lowercase patterns list loses the
        // legacy Patterns key, so only one form remains.
        if (fresh instanceof BannerBlockEntity && version >= 0 && version <= 3818 && Nbt.has(source, "patterns", Tag.TAG_LIST)) {
            source.remove("Patterns");
        }
        // Sign data below version 3439 that already carries front_text loses its legacy line,
        // color and glow keys.
        if (version >= 0 && version < 3439 && fresh instanceof SignBlockEntity
                && Nbt.has(source, "front_text", Tag.TAG_COMPOUND)) {
            for (var key : List.of("Text1", "Text2", "Text3", "Text4", "FilteredText1",
                    "FilteredText2", "FilteredText3", "FilteredText4", "Color", "GlowingText")) {
                source.remove(key);
            }
        }
        // Coordinates are dropped; detached writes the target position back in when loading.
        for (var key : List.of("x", "y", "z")) source.remove(key);

        // A resolved handler result overrides every rule, contract and table below.
        var event = new TransferEvent(cell.state(), source, transform, copyContents);
        Events.post(event);
        if (event.result != null) {
            bounded(event.result);
            event.result.putString("id", expected);
            return event.result.copy();
        }

        // A SchematicRules rule takes precedence: the LittleTiles and Create contracts are only
        // asked when no rule exists.
        var rule = SchematicRules.blockData(fresh.getType());
        if (rule == null) {
            var tiles = LittleTilesDataContract.select(cell.state(), source, transform);
            if (tiles != null) {
                bounded(tiles);
                return tiles;
            }
            // The Create contract is skipped for vanilla block entity classes.
            var contract = SavedEntityData.vanillaClass(fresh.getClass()) ? null
                    : CreateDataContract.select(cell, source, transform, copyContents, registries);
            if (contract != null) {
                bounded(contract);
                return contract;
            }
        }
        // config keys are always kept, and resources are kept only when copying contents. known
        // stays true for types handled here, including beds, bells and ender chests, which allow
        // no keys.
        Set<String> config = Set.of(), resources = Set.of();
        boolean known = true;
        if (rule != null) {
            config = rule.settings();
            resources = rule.contents();
        } else if (fresh instanceof SignBlockEntity) {
            config = Set.of("front_text", "back_text", "is_waxed");
        } else if (fresh instanceof BannerBlockEntity) {
            config = Set.of("patterns", "CustomName");
        } else if (fresh instanceof SkullBlockEntity) {
            config = Set.of("profile", "note_block_sound", "custom_name");
        } else if (fresh instanceof HopperBlockEntity) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "LootTable", "LootTableSeed", "TransferCooldown");
        } else if (fresh instanceof AbstractFurnaceBlockEntity) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BurnTime", "CookTime", "CookTimeTotal", "RecipesUsed");
        } else if (fresh instanceof BrewingStandBlockEntity) {
            config = CONTAINER_CONFIG;
            resources = Set.of("Items", "BrewTime", "Fuel");
        } else if (fresh instanceof ChestBlockEntity || fresh instanceof BarrelBlockEntity
                || fresh instanceof ShulkerBoxBlockEntity || fresh instanceof DispenserBlockEntity) {
            config = CONTAINER_CONFIG;
            resources = CONTAINER_RESOURCES;
        } else if (fresh instanceof CampfireBlockEntity) {
            resources = Set.of("Items", "CookingTimes", "CookingTotalTimes");
        } else if (fresh instanceof EnchantingTableBlockEntity) {
            config = Set.of("CustomName");
        } else if (fresh instanceof BeaconBlockEntity) {
            config = Set.of("primary_effect", "secondary_effect", "Levels", "CustomName", "Lock");
        } else if (fresh instanceof SpawnerBlockEntity) {
            config = Set.of("SpawnData", "SpawnPotentials", "Delay", "MinSpawnDelay",
                    "MaxSpawnDelay", "SpawnCount", "MaxNearbyEntities",
                    "RequiredPlayerRange", "SpawnRange");
        } else if (fresh instanceof ChiseledBookShelfBlockEntity) {
            config = Set.of("last_interacted_slot");
            resources = Set.of("Items");
        } else if (fresh instanceof DecoratedPotBlockEntity) {
            config = Set.of("sherds");
            resources = Set.of("item", "LootTable", "LootTableSeed");
        } else if (!VersionBridge.isBed(fresh) && !(fresh instanceof BellBlockEntity) && !(fresh instanceof EnderChestBlockEntity)) {
            known = false;
        }

        var selected = new CompoundTag();
        selected.putString("id", expected);
        // Worked through for a chest with copyContents false: Items is a resource of a known type,
        // so it is skipped silently, while an unlisted key such as Foo throws data_adapter. For an
        // unknown type both sets are empty, so every key other than id and coordinates fails,
        // except an empty components compound.
        for (String key : source.keySet()) {
            if (META.contains(key)) continue;
            if (!config.contains(key) && !(known && copyContents && resources.contains(key))) {
                if (!known || !resources.contains(key)) {
                    if (key.equals("components")
                            && source.get(key) instanceof CompoundTag n && n.isEmpty()) {
                        continue;
                    }
                    throw new IllegalArgumentException("data_adapter");
                }
                continue;
            }
            selected.put(key, source.get(key).copy());
        }
        // Without contents the bookshelf's selected slot is set to -1, even if the saved value was
        // kept as a setting.
        if (!copyContents && fresh instanceof ChiseledBookShelfBlockEntity) {
            selected.putInt("last_interacted_slot", -1);
        }
        // Sherds must be a list of at most four strings, each naming a registered item. Shorter
        // lists are padded with minecraft:brick, so ["a","b"] becomes four entries.
        if (fresh instanceof DecoratedPotBlockEntity && selected.contains("sherds")) {
            var sherds = Nbt.list(selected, "sherds", Tag.TAG_STRING).copy();
            if (!(selected.get("sherds") instanceof ListTag)
                    || sherds.size() > 4) throw new IllegalArgumentException("data_invalid");
            while (sherds.size() < 4) sherds.add(StringTag.valueOf("minecraft:brick"));
            for (var sherd : sherds) {
                var id = Identifier.tryParse(sherd.asString().orElse(""));
                if (id == null || !BuiltInRegistries.ITEM.containsKey(id))
                    throw new IllegalArgumentException("data_invalid");
            }
            // When exactly one axis is mirrored, entries 1 and 2 swap: mirrorX true and mirrorZ
            // false turn [s0,s1,s2,s3] into [s0,s2,s1,s3]. Mirroring both axes leaves the order
            // unchanged.
            if (transform.mirrorX() != transform.mirrorZ()) {
                var left = sherds.get(1);
                sherds.set(1, sherds.get(2));
                sherds.set(2, left);
            }
            selected.put("sherds", sherds);
        }
        return selected;
    }

    /**
     * Throws data_type when the block is not an EntityBlock, creates no entity, or the entity
     * rejects the state.
     */
    public static BlockEntity fresh(BlockState state, BlockPos pos) {
        if (!(state.getBlock() instanceof EntityBlock block)) {
            throw new IllegalArgumentException("data_type");
        }
        var result = block.newBlockEntity(pos, state);
        if (result == null || !result.isValidBlockState(state)) throw new IllegalArgumentException("data_type");
        return result;
    }

    /**
     * Builds an entity that is not added to any level. With data, the tag is size-checked,
     * type-checked and validated, then loaded from a copy that has the expected id and the
     * coordinates of pos, so the caller's tag is left unchanged. Null data gives an empty fresh
     * entity.
     */
    public static BlockEntity detached(BlockState state, BlockPos pos, CompoundTag data,
                                      HolderLookup.Provider registries) {
        var result = fresh(state, pos);
        if (data != null) {
            bounded(data);
            var expected = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(result.getType()).toString();
            if (data.contains("id") && !data.getStringOr("id", "").equals(expected)) {
                throw new IllegalArgumentException("data_type");
            }
            validate(result, data, registries);
            var relocated = data.copy();
            relocated.putString("id", expected);
            relocated.putInt("x", pos.getX());
            relocated.putInt("y", pos.getY());
            relocated.putInt("z", pos.getZ());
            result.loadWithComponents(Port26.input(relocated, registries));
        }
        return result;
    }

    /** Round-trips the data through a fresh block entity until it stops changing. */
    public static CompoundTag prepare(BlockState state, BlockPos pos, CompoundTag selected,
                                     HolderLookup.Provider registries) {
        // States without a block entity take no data: non-empty data is rejected, otherwise the
        // result is null.
        if (!state.hasBlockEntity()) {
            if (selected != null && !selected.isEmpty()) throw new IllegalArgumentException("data_type");
            return null;
        }
        // LittleTiles data skips the round-trip and is returned as a size-checked copy.
        if (selected != null && LittleTilesDataContract.handles(state)) {
            bounded(selected);
            return selected.copy();
        }
        // One save, then up to four more load and save passes. It returns as soon as two
        // consecutive saves are equal; for example, if the first pass reproduces the initial save,
        // two saves in total suffice. Otherwise it fails with data_unstable.
        var result = detached(state, pos, selected, registries).saveWithId(registries);
        bounded(result);
        for (int pass = 0; pass < 4; pass++) {
            var normalized = detached(state, pos, result, registries).saveWithId(registries);
            bounded(normalized);
            if (normalized.equals(result)) return result;
            result = normalized;
        }
        throw new IllegalArgumentException("data_unstable");
    }

    /**
     * Null when the position has no block entity.
     */
    public static CompoundTag capture(ServerLevel level, BlockPos pos) {
        var entity = level.getBlockEntity(pos);
        if (entity == null) return null;
        var result = entity.saveWithId(level.registryAccess());
        bounded(result);
        return result;
    }

    /** Removes derived fields before comparing data. */
    public static CompoundTag comparable(BlockState state, CompoundTag data) {
        // Strips the generic fields first, then Create's, then LittleTiles'.
        return LittleTilesDataContract.comparable(state, CreateDataContract.comparable(state, comparable(data)));
    }

    public static boolean dataMatches(BlockState state, CompoundTag a, CompoundTag b) {
        return Objects.equals(comparable(state, a), comparable(state, b));
    }

    public static boolean exact(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data) {
        // Requires both an equal block state and matching data.
        return level.getBlockState(pos).equals(state) && dataMatches(state, capture(level, pos), data);
    }

    /**
     * Works on a copy. It removes a per-id counter field (beacon Levels, spawner Delay, hopper
     * TransferCooldown), then any derived keys SchematicRules lists for that id.
     */
    public static CompoundTag comparable(CompoundTag data) {
        if (data == null) return null;
        var copy = data.copy();
        switch (copy.getStringOr("id", "")) {
            case "minecraft:beacon" -> copy.remove("Levels");
            case "minecraft:mob_spawner" -> copy.remove("Delay");
            case "minecraft:hopper" -> copy.remove("TransferCooldown");
            default -> {
            }
        }
        SchematicRules.derived(copy.getStringOr("id", "")).forEach(copy::remove);
        return copy;
    }

    /**
     * The entity is built and validated before the level is touched, so bad data throws without
     * changing anything.
     */
    public static void write(ServerLevel level, BlockPos pos, BlockState state, CompoundTag data, int flags) {
        var entity = state.hasBlockEntity()
                ? detached(state, pos, data, level.registryAccess()) : null;
        var before = level.getBlockState(pos);
        var previous = level.getBlockEntity(pos);
        // Closed in the finally block whatever the outcome.
        var restoration = BlockAccess.restoring(level);
        var prior = PENDING.get();
        // Published before setBlock so hooks it triggers can find the intended entity through
        // pendingEntity.
        PENDING.set(new PendingEntity(level, pos.immutable(), entity));
        try {
            // The old entity is removed first, and it is kept so the catch block can put it back.
            if (previous != null) level.removeBlockEntity(pos);
            // setBlock runs only when the state differs. A false return counts as failure only if
            // the state still differs afterwards.
            if (!before.equals(state)
                    && !level.setBlock(pos, state, flags)
                    && !level.getBlockState(pos).equals(state)) {
                throw new IllegalStateException("placement_failed");
            }
            if (entity != null) {
                // Identity check: if the level created or kept a different entity, it is replaced
                // with the detached one.
                if (level.getBlockEntity(pos) != entity) {
                    level.removeBlockEntity(pos);
                    level.setBlockEntity(entity);
                }
                entity.setChanged();
                level.sendBlockUpdated(pos, state, state, flags);
            }
        } catch (RuntimeException ex) {
            // The old entity is restored only if the block is unchanged and its entity slot is
            // empty; the exception is always rethrown.
            if (previous != null
                    && level.getBlockState(pos).equals(before)
                    && level.getBlockEntity(pos) == null) {
                level.setBlockEntity(previous);
                previous.setChanged();
            }
            throw ex;
        } finally {
            if (prior == null) PENDING.remove();
            else PENDING.set(prior);
            restoration.close();
        }
    }

    /**
     * Checks settings only. The live data is re-selected at the current data version with an
     * identity transform and without contents, then both sides go through prepare and are
     * compared. Any IllegalArgumentException along the way reads as no match.
     */
    public static boolean configurationMatches(ServerLevel level, BlockPos pos, BlockState state,
                                        CompoundTag selected, PlacementTransform transform) {
        if (!state.hasBlockEntity()) return level.getBlockEntity(pos) == null;
        // With no expected data, any block entity that accepts the state counts as a match.
        if (selected == null || selected.isEmpty()) {
            var entity = level.getBlockEntity(pos);
            return entity != null && entity.isValidBlockState(state);
        }
        var actual = capture(level, pos);
        if (actual == null) return false;
        try {
            var filtered = select(new SchematicData.Cell(pos, state, actual),
                    SharedConstants.getCurrentVersion().dataVersion().version(),
                    new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), false,
                    level.registryAccess());
            return Objects.equals(prepare(state, pos, filtered, level.registryAccess()),
                    prepare(state, pos, selected, level.registryAccess()));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Require operator for spawner payloads and any command-carrying text. */
    public static boolean requiresOperator(CompoundTag data) {
        // Spawner data always qualifies; other data qualifies when command finds a run_command
        // action anywhere.
        return data != null
                && (data.getStringOr("id", "").equals("minecraft:mob_spawner")
                || command(data));
    }

    /**
     * Walks compounds, including their values, and lists recursively. String values are parsed as
     * JSON and searched too: the text {"clickEvent":{"action":"run_command"}} returns true through
     * commandJson. Strings that fail to parse count as no command.
     */
    private static boolean command(Tag tag) {
        if (tag instanceof CompoundTag c) {
            if (c.get("action") instanceof StringTag action
                    && action.value().equals("run_command")) return true;
            for (var key : c.keySet()) if (command(c.get(key))) return true;
        } else if (tag instanceof ListTag list) {
            for (var child : list) if (command(child)) return true;
        } else if (tag instanceof StringTag text) {
            try {
                return commandJson(JsonParser.parseString(text.value()));
            } catch (JsonParseException ignored) {
            }
        }
        return false;
    }
    /**
     * Same search over parsed JSON; an action must be a primitive equal to run_command.
     */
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

    /**
     * Throws data_budget when the tag's size exceeds MAX_CELL_BYTES.
     */
    private static void bounded(CompoundTag data) {
        if (data.sizeInBytes() > MAX_CELL_BYTES) throw new IllegalArgumentException("data_budget");
    }

    /**
     * Decodes type-specific fields with their codecs to reject malformed data before loading.
     * Failures become data_invalid with the cause attached, except profile_incomplete, which is
     * rethrown unchanged.
     */
    private static void validate(BlockEntity entity, CompoundTag data, HolderLookup.Provider registries) {
        try {
            if (entity instanceof SpawnerBlockEntity) {
                if (data.contains("SpawnData")) {
                    SpawnData.CODEC.parse(NbtOps.INSTANCE, data.get("SpawnData")).getOrThrow();
                }
                if (data.contains("SpawnPotentials")) {
                    SpawnData.LIST_CODEC.parse(NbtOps.INSTANCE,
                            data.get("SpawnPotentials")).getOrThrow();
                }
            }
            if (entity instanceof DecoratedPotBlockEntity && data.contains("sherds")) {
                PotDecorations.CODEC.parse(NbtOps.INSTANCE, data.get("sherds")).getOrThrow();
            }
            // Sign text, banner patterns and items are decoded with registry-aware ops; spawner
            // data and sherds use plain NbtOps.
            var ops = registries.createSerializationContext(NbtOps.INSTANCE);
            if (entity instanceof SignBlockEntity) for (var face : List.of("front_text", "back_text")) {
                if (data.contains(face)) VersionBridge.signText().parse(ops, data.get(face)).getOrThrow();
            }
            if (entity instanceof BannerBlockEntity && data.contains("patterns")) {
                BannerPatternLayers.CODEC.parse(ops, data.get("patterns")).getOrThrow();
            }
            if (entity instanceof SkullBlockEntity && data.contains("profile")
                    && !Port26.profileResolved(data.get("profile"))) throw new IllegalArgumentException("profile_incomplete");
            for (var key : List.of("CustomName", "custom_name")) if (data.contains(key)) {
                Port26.component(data.get(key), registries);
            }
            // Items must be a list of compounds. Each entry needs a byte Slot below the container
            // size, used once. The slot is read unsigned, so byte -1 becomes 255, and a missing
            // Slot fails the Nbt.has check even though the read defaults to 0.
            if (data.contains("Items") && entity instanceof Container container) {
                if (!(data.get("Items") instanceof ListTag list)
                        || !list.isEmpty() && Nbt.elementType(list) != Tag.TAG_COMPOUND) {
                    throw new IllegalArgumentException("Invalid inventory");
                }
                var slots = new BitSet();
                for (var entry : list) {
                    var item = (CompoundTag) entry;
                    int slot = item.getByteOr("Slot", (byte) 0) & 255;
                    if (!Nbt.has(item, "Slot", Tag.TAG_BYTE) || slot >= container.getContainerSize() || slots.get(slot)) {
                        throw new IllegalArgumentException("Invalid inventory slot");
                    }
                    slots.set(slot);
                    ItemStack.CODEC.parse(ops, item).getOrThrow();
                }
            }
        } catch (RuntimeException ex) {
            if ("profile_incomplete".equals(ex.getMessage())) throw ex;
            throw new IllegalArgumentException("data_invalid", ex);
        }
    }
}
