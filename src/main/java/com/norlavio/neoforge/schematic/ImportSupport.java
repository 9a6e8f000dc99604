/*
 * Validates and normalizes the NBT of imported schematics and gathers the results into a
 * SchematicData. The static helpers read typed fields and throw an ImportException with a reason
 * and the field name when anything is out of shape. They also check sizes and coordinates, parse
 * and upgrade block states, apply the import's block choices and shift entity positions. A reader
 * feeds positions, resolved states and entities into a Builder, then calls finish with the same
 * data version it used for state upgrades, so that legacy leaf distances are recomputed only for
 * those older schematics.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Shared bounds, state, entity, and sparse-cell normalization for imports. */
final class ImportSupport {
    /**
     * The volume check divides this by z, so any accepted width times height times length fits in
     * an int.
     */
    static final int MAX_CELLS = Integer.MAX_VALUE;

    private ImportSupport() {
    }

    /**
     * Every validation failure goes through here as a "malformed" error naming the offending
     * field.
     */
    static void require(boolean condition, String field) {
        if (!condition) {
            throw new ImportException("malformed", field);
        }
    }

    static int integer(CompoundTag tag, String key) {
        require(Nbt.has(tag, key, Tag.TAG_INT), key);
        return tag.getIntOr(key, 0);
    }

    static CompoundTag compound(CompoundTag tag, String key) {
        require(Nbt.has(tag, key, Tag.TAG_COMPOUND), key);
        return tag.getCompoundOrEmpty(key);
    }

    /**
     * An absent optional list becomes a fresh empty list. A present key must hold a list, and a
     * non-empty list must hold elements of the requested type; an empty list passes whatever type
     * it was tagged with.
     */
    static ListTag list(CompoundTag tag, String key, int type, boolean required) {
        if (!tag.contains(key) && !required) {
            return new ListTag();
        }
        require(Nbt.has(tag, key, Tag.TAG_LIST), key);
        ListTag list = (ListTag) tag.get(key);
        require(list.isEmpty() || Nbt.elementType(list) == type, key);
        return list;
    }

    /**
     * Uses the fallback when the field is absent. It accepts -1, which later steps treat as "skip
     * all fixing", and rejects any version newer than the running game's data version as
     * future_version.
     */
    static int version(CompoundTag root, String field, int fallback) {
        int version = root.contains(field) ? integer(root, field) : fallback;
        require(version >= -1, field);
        if (version > SharedConstants.getCurrentVersion().dataVersion().version()) {
            throw new ImportException("future_version", version);
        }
        return version;
    }

    /**
     * The product check is x*y > floor(MAX_CELLS / z), which keeps the final multiplication from
     * overflowing. For example, 1000×1000×3000 gives 1000000 > 715827, so it is rejected.
     */
    static int volume(int x, int y, int z) {
        if (x < 1 || y < 1 || z < 1
                || x > 30000000 || y > 30000000
                || z > 30000000
                || (long) x * y > MAX_CELLS / z) {
            throw new ImportException("invalid_size");
        }
        return x * y * z;
    }

    static int[] dimensions(CompoundTag root) {
        int[] out = new int[3];
        String[] keys = {"Width", "Height", "Length"};
        for (int i = 0; i < 3; i++) {
            require(Nbt.has(root, keys[i], Tag.TAG_SHORT), keys[i]);
            // Shorts are read unsigned, so each dimension lies in 0..65535; a zero is then
            // rejected by volume.
            out[i] = Short.toUnsignedInt(root.getShortOr(keys[i], (short) 0));
        }
        volume(out[0], out[1], out[2]);
        return out;
    }

    static BlockPos arrayPos(CompoundTag tag, String key, boolean required) {
        if (!tag.contains(key) && !required) {
            return BlockPos.ZERO;
        }
        require(Nbt.has(tag, key, Tag.TAG_INT_ARRAY), key);
        int[] xyz = Nbt.ints(tag, key);
        require(xyz.length == 3, key);
        return boundedPos(xyz[0], xyz[1], xyz[2]);
    }

    static BlockPos xyz(CompoundTag tag) {
        return boundedPos(integer(tag, "x"), integer(tag, "y"), integer(tag, "z"));
    }

    /**
     * Widens to long before Math.abs so that Integer.MIN_VALUE cannot stay negative and slip past
     * the limit.
     */
    static BlockPos boundedPos(int x, int y, int z) {
        require(Math.abs((long) x) <= 30000000L
                        && Math.abs((long) y) <= 30000000L
                        && Math.abs((long) z) <= 30000000L,
                "coordinate limit");
        return new BlockPos(x, y, z);
    }

    static BlockPos add(BlockPos a, BlockPos b) {
        // addExact throws on int overflow before the coordinate limit is checked.
        return boundedPos(Math.addExact(a.getX(), b.getX()), Math.addExact(a.getY(), b.getY()),
                Math.addExact(a.getZ(), b.getZ()));
    }

    static void inRegion(BlockPos pos, int[] size) {
        require(pos.getX() >= 0 && pos.getY() >= 0 && pos.getZ() >= 0
                        && pos.getX() < size[0] && pos.getY() < size[1] && pos.getZ() < size[2],
                "block entity position");
    }

    /**
     * Inverts the index = x + z·W + y·W·L layout, with x varying fastest, then z, then y. For size
     * {4,2,3}, index 13 gives x=1, y=13/12=1 and z=(13/4)%3=0.
     */
    static BlockPos position(int index, int[] size) {
        return new BlockPos(index % size[0],
                index / (size[0] * size[2]),
                (index / size[0]) % size[2]);
    }

    /**
     * Turns text like "minecraft:oak_log[axis=y]" into Name plus a Properties compound. "name[]"
     * yields an empty Properties compound, while a second '[' or text not ending in ']' is
     * rejected.
     */
    static CompoundTag stateTag(String text) {
        require(text.length() <= 4096, "block state");
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        CompoundTag state = new CompoundTag();
        state.putString("Name", name);
        if (bracket >= 0) {
            require(text.endsWith("]") && text.indexOf('[', bracket + 1) < 0,
                    "block state properties");
            CompoundTag properties = new CompoundTag();
            String body = text.substring(bracket + 1, text.length() - 1);
            if (!body.isEmpty()) {
                // The -1 limit keeps trailing empty pieces, so "a=b," or "a=" fails the check
                // below instead of being silently dropped. Repeated keys are also rejected.
                for (String pair : body.split(",", -1)) {
                    String[] kv = pair.split("=", -1);
                    require(kv.length == 2 && !kv[0].isEmpty() && !kv[1].isEmpty()
                                    && !properties.contains(kv[0]),
                            "block state property");
                    properties.putString(kv[0], kv[1]);
                }
            }
            state.put("Properties", properties);
        }
        return state;
    }

    /** Upgrades older vanilla state NBT through the data fixer and restores legacy leaf properties. */
    static BlockState state(CompoundTag original, int version) {
        // Works on a copy so the caller's tag is left unchanged.
        CompoundTag state = original.copy();
        // States from before the flattening are first rewritten to their flattened form, and then
        // treated as version 1451 for the remaining steps.
        if (version >= 0 && version < 1451) {
            state = (CompoundTag) BlockStateData.upgradeBlockStateTag(new Dynamic<>(NbtOps.INSTANCE, state))
                    .convert(NbtOps.INSTANCE).getValue();
            version = 1451;
        }
        int current = SharedConstants.getCurrentVersion().dataVersion().version();
        // Old leaf states keep their decay flags: persistent becomes the inverse of decayable,
        // check_decay is dropped and distance starts at 7. Builder.finish recomputes real
        // distances for these same versions.
        if (version >= 0 && version < 1496 && state.getStringOr("Name", "").startsWith("minecraft:")
                && state.getStringOr("Name", "").endsWith("_leaves")) {
            CompoundTag properties = state.getCompoundOrEmpty("Properties");
            if (properties.contains("decayable")) {
                properties.putString("persistent", Boolean.toString(
                        properties.getStringOr("decayable", "").equals("false")));
                properties.remove("decayable");
            }
            properties.remove("check_decay");
            properties.putString("distance", "7");
            state.put("Properties", properties);
        }
        // A version of -1 skips this data fixer pass, as it skips the steps above.
        if (version >= 0 && version < current) {
            Tag fixed = DataFixers.getDataFixer().update(References.BLOCK_STATE,
                    new Dynamic<>(NbtOps.INSTANCE, state), version, current).getValue();
            require(fixed instanceof CompoundTag, "converted block state");
            state = (CompoundTag) fixed;
        }
        return VanillaStructureReader.readState(state);
    }

    /** A resolved state, the manually omitted block id if any, and whether block data is dropped. */
    record ResolvedState(BlockState state, Identifier manual, boolean defaults) {
    }

    /** Applies the import's block choices to a state, falling back to a normal upgrade. */
    static ResolvedState resolved(CompoundTag original, int version) {
        // A name that does not parse as an identifier has no choice and takes the normal upgrade
        // path.
        Identifier id = Identifier.tryParse(VanillaStructureReader.stateName(original));
        ImportChoices.Choice choice = id == null
                ? null : SchematicReaders.choices().blocks().get(id);
        if (choice == null) {
            return new ResolvedState(state(original, version), null, false);
        }
        if (choice.manual()) {
            // A manual omission yields air and carries the block id, so Builder.cell records it as
            // omitted instead of placing it.
            return new ResolvedState(Blocks.AIR.defaultBlockState(), id, true);
        }
        if (!BuiltInRegistries.BLOCK.containsKey(choice.replacement())) {
            throw new ImportException("unknown_block", choice.replacement().toString());
        }
        BlockState block = BuiltInRegistries.BLOCK.getValue(choice.replacement()).defaultBlockState();
        // Air is refused here because omission has its own manual path. A valid replacement is
        // placed in its default state, and defaults=true makes the builder drop the cell's block
        // data.
        if (block.isAir()) {
            throw new ImportException("malformed", "use manual omission instead of air replacement");
        }
        return new ResolvedState(block, null, true);
    }

    /**
     * Returns a copy of the block data with its own position written in as x, y and z.
     */
    static CompoundTag at(CompoundTag original, BlockPos pos) {
        CompoundTag data = original.copy();
        data.putInt("x", pos.getX());
        data.putInt("y", pos.getY());
        data.putInt("z", pos.getZ());
        return data;
    }

    /**
     * Shifts a three-element position list by the offset and returns a wrapper with pos, nbt and,
     * when the entity has an attachment anchor, blockPos. Each shifted coordinate must be finite
     * and within 3E07.
     */
    static CompoundTag entity(CompoundTag data, ListTag position, BlockPos offset) {
        require(position.size() == 3, "entity position");
        ListTag normalized = new ListTag();
        int[] shift = {offset.getX(), offset.getY(), offset.getZ()};
        for (int i = 0; i < 3; i++) {
            double value = position.getDoubleOr(i, 0D) + shift[i];
            require(Double.isFinite(value) && Math.abs(value) <= 3E07,
                    "entity position");
            normalized.add(DoubleTag.valueOf(value));
        }
        CompoundTag copy = data.copy();
        // The copy keeps the entity's Pos and the wrapper's pos from sharing one list instance.
        copy.put("Pos", normalized.copy());
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("pos", normalized);
        wrapper.put("nbt", copy);
        if (Port26.hasAnchor(data)) {
            int[] at = Port26.anchor(data);
            require(at != null, "entity attachment anchor");
            ListTag anchor = new ListTag();
            for (int i = 0; i < 3; i++) {
                // The anchor is shifted by the same offset as the entity, and addExact throws on
                // overflow.
                anchor.add(IntTag.valueOf(Math.addExact(at[i], shift[i])));
            }
            wrapper.put("blockPos", anchor);
        }
        return wrapper;
    }

    /** Mutable schema-neutral result accumulator for import readers. */
    static final class Builder {
        private final SectionCells.Builder cells = new SectionCells.Builder();
        private final List<CompoundTag> entities = new ArrayList<>();
        private GridBounds bounds;
        /**
         * Sections of 4096 omitted-block ids, keyed by the section's minimum corner, with a null
         * entry where nothing is omitted.
         */
        private final Map<BlockPos, Identifier[]> omitted = new HashMap<>();
        /**
         * Per omitted id, its first position and its count. Insertion order sets the order of the
         * final list.
         */
        private final Map<Identifier, SchematicData.ManualBlock> manual = new LinkedHashMap<>();

        /**
         * Sets the bounds outright; region calls made afterwards widen them.
         */
        void sparseBounds(GridBounds value) {
            bounds = value;
        }

        /**
         * Widens the bounds to cover the box starting at min. For min (10,0,-5) and size {3,2,4},
         * max is (12,1,-2).
         */
        void region(BlockPos min, int[] size) {
            volume(size[0], size[1], size[2]);
            BlockPos max = add(min, new BlockPos(size[0] - 1, size[1] - 1, size[2] - 1));
            GridPos lo = new GridPos(min.getX(), min.getY(), min.getZ());
            GridPos hi = new GridPos(max.getX(), max.getY(), max.getZ());
            if (bounds != null) {
                lo = new GridPos(Math.min(lo.x(), bounds.min().x()),
                        Math.min(lo.y(), bounds.min().y()),
                        Math.min(lo.z(), bounds.min().z()));
                hi = new GridPos(Math.max(hi.x(), bounds.max().x()),
                        Math.max(hi.y(), bounds.max().y()),
                        Math.max(hi.z(), bounds.max().z()));
            }
            bounds = new GridBounds(lo, hi);
        }

        void cell(BlockPos pos, BlockState state, CompoundTag data) {
            cells.add(pos, state, data, true);
        }

        void cell(BlockPos pos, ResolvedState state, CompoundTag data) {
            cell(pos, state, data, true);
        }

        void cell(BlockPos pos, ResolvedState state, CompoundTag data, boolean identical) {
            // While nothing has been omitted, no overlap or section bookkeeping is needed, so the
            // cell goes straight in.
            if (state.manual() == null && omitted.isEmpty()) {
                cells.add(pos, state.state(), state.defaults() ? null : data, identical);
                return;
            }
            // Clearing the low four bits rounds each coordinate down to a multiple of 16,
            // including negative ones. For (17,-3,5), the key is (16,-16,0) and the index is
            // 13·256+5·16+1=3409.
            BlockPos key = new BlockPos(pos.getX() & ~15,
                    pos.getY() & ~15, pos.getZ() & ~15);
            int index = (pos.getY() & 15) * 256 + (pos.getZ() & 15) * 16 + (pos.getX() & 15);
            Identifier[] section = omitted.get(key);
            Identifier before = section == null ? null : section[index];
            if (state.manual() == null) {
                if (before != null) {
                    throw new ImportException("overlap", pos.toShortString());
                }
                // Each new section, whether it holds cells or omissions, is charged 32768 bytes
                // against the shared section memory limit.
                if (!cells.hasSection(pos) && (cells.sectionCount() + omitted.size() + 1L) * 32768L
                        > ImportLimits.SECTION_BYTES) {
                    throw new ImportException("memory_limit");
                }
                cells.add(pos, state.state(), state.defaults() ? null : data, identical);
                return;
            }
            // An omission may not cover a placed cell. A repeated omission is accepted only when
            // identical is set and the id is the same, and in that case it is not counted twice.
            if (cells.contains(pos) || before != null && (!identical || !before.equals(state.manual()))) {
                throw new ImportException("overlap", pos.toShortString());
            }
            if (before != null) {
                return;
            }
            if (section == null) {
                if ((cells.sectionCount() + omitted.size() + 1L) * 32768L > ImportLimits.SECTION_BYTES) {
                    throw new ImportException("memory_limit");
                }
                section = new Identifier[4096];
                omitted.put(key, section);
            }
            section[index] = state.manual();
            // The count uses addExact, so overflow throws instead of wrapping.
            manual.compute(state.manual(), (id, old) -> new SchematicData.ManualBlock(
                    id, old == null ? pos : old.pos(), old == null ? 1 : Math.addExact(old.count(), 1)));
        }

        void entity(CompoundTag data) {
            // At most 4096 entities are accepted per import.
            if (entities.size() >= 4096) {
                throw new ImportException("entity_limit");
            }
            entities.add(data);
        }

        SchematicData finish(CompoundTag original, int version) {
            SectionCells built = cells.build();
            if (version >= 0 && version < 1496) {
                // Pairs with the leaf handling in state(), which set distance to 7 for these
                // versions.
                built = LegacyLeaves.distances(built);
            }
            // Requires that region or sparseBounds was called and that at least one block or
            // manual omission was recorded.
            require(bounds != null && (!built.isEmpty() || !manual.isEmpty()), "empty schematic");
            return new SchematicData(bounds, built, entities, version, original, List.copyOf(manual.values()));
        }
    }
}
