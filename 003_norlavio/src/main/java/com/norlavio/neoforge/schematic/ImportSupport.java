/*
 * Parses and checks schematic NBT for importers, and collects the parsed result. Every failed
 * check throws an ImportException. Readers pull fields through the static checks, turn block-state
 * tags into states with state() or resolved(), and then pass positions, states, data and entities
 * to a Builder. The Builder keeps the cells, the bounds and the manually omitted blocks until
 * finish() packs them into SchematicData. Coordinates are held to ±30,000,000, and a region's
 * volume must fit in an int.
 */
package com.norlavio.neoforge.schematic;

import com.mojang.serialization.Dynamic;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1208;
import net.minecraft.class_155;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3551;
import net.minecraft.class_3580;
import net.minecraft.class_7923;

final class ImportSupport {
    /**
     * Same ceiling that volume() enforces on the product x*y*z.
     */
    static final int MAX_CELLS = Integer.MAX_VALUE;

    private ImportSupport() {
    }

    /**
     * Every validation in this class funnels through here and reports "malformed" with the failing
     * key, so a caller learns which field broke.
     */
    static void require(boolean condition, String field) {
        if (!condition) throw new ImportException("malformed", field);
    }

    /**
     * A missing key or a tag that fails the type test raises an error instead of yielding a
     * default value.
     */
    static int integer(class_2487 tag, String key) {
        require(tag.method_10573(key, 3), key);
        return tag.method_10550(key);
    }

    static class_2487 compound(class_2487 tag, String key) {
        require(tag.method_10573(key, 10), key);
        return tag.method_10562(key);
    }

    /**
     * An absent optional key gives a new empty list. A present key must pass the list type test,
     * and a non-empty list must hold the requested element type. An empty list passes whatever its
     * element type.
     */
    static class_2499 list(class_2487 tag, String key, int type, boolean required) {
        if (!tag.method_10545(key) && !required) return new class_2499();
        require(tag.method_10573(key, 9), key);
        class_2499 list = (class_2499) tag.method_10580(key);
        require(list.isEmpty() || list.method_10601() == type, key);
        return list;
    }

    /**
     * A missing field takes the fallback. The value may be -1, and negative versions skip all
     * conversion in state(). A value above the running game's data version is rejected as
     * future_version.
     */
    static int version(class_2487 root, String field, int fallback) {
        int version = root.method_10545(field) ? integer(root, field) : fallback;
        require(version >= -1, field);
        if (version > class_155.method_16673().method_37912().method_38494()) {
            throw new ImportException("future_version", version);
        }
        return version;
    }

    /**
     * Each side must be 1..30,000,000. The product is checked as long x*y against MAX_VALUE/z, so
     * the final int multiplication cannot overflow. Example: 2000×2000×600 gives 4,000,000 >
     * 2,147,483,647/600 = 3,579,139, so it is rejected.
     */
    static int volume(int x, int y, int z) {
        if (x < 1 || y < 1 || z < 1 || x > 30_000_000 || y > 30_000_000 || z > 30_000_000
            || (long) x * y > Integer.MAX_VALUE / z) throw new ImportException("invalid_size");
        return x * y * z;
    }

    /**
     * Reads Width, Height and Length as unsigned shorts, so a stored -1 becomes 65535, and a zero
     * side fails inside volume(). The result is ordered {width, height, length} as x, y, z. The
     * return value of volume() is discarded; only its checks matter.
     */
    static int[] dimensions(class_2487 root) {
        int[] out = new int[3];
        String[] keys = {"Width", "Height", "Length"};
        for (int i = 0; i < 3; i++) {
            require(root.method_10573(keys[i], 2), keys[i]);
            out[i] = Short.toUnsignedInt(root.method_10568(keys[i]));
        }
        volume(out[0], out[1], out[2]);
        return out;
    }

    /**
     * An absent optional key returns the constant position field_10980. Otherwise the key must
     * hold exactly three ints within the coordinate limit.
     */
    static class_2338 arrayPos(class_2487 tag, String key, boolean required) {
        if (!tag.method_10545(key) && !required) return class_2338.field_10980;
        require(tag.method_10573(key, 11), key);
        int[] xyz = tag.method_10561(key);
        require(xyz.length == 3, key);
        return boundedPos(xyz[0], xyz[1], xyz[2]);
    }

    static class_2338 xyz(class_2487 tag) {
        return boundedPos(integer(tag, "x"), integer(tag, "y"), integer(tag, "z"));
    }

    /**
     * Each absolute value is taken as a long, so Integer.MIN_VALUE, whose int absolute value stays
     * negative, is still rejected.
     */
    static class_2338 boundedPos(int x, int y, int z) {
        require(Math.abs((long) x) <= 30_000_000 && Math.abs((long) y) <= 30_000_000 && Math.abs((long) z) <= 30_000_000,
            "coordinate limit");
        return new class_2338(x, y, z);
    }

    /**
     * Math.addExact throws ArithmeticException on int overflow before the bound check runs, so
     * overflow surfaces as that exception and not as ImportException.
     */
    static class_2338 add(class_2338 first, class_2338 second) {
        return boundedPos(Math.addExact(first.method_10263(), second.method_10263()),
            Math.addExact(first.method_10264(), second.method_10264()),
            Math.addExact(first.method_10260(), second.method_10260()));
    }

    static void inRegion(class_2338 pos, int[] size) {
        require(pos.method_10263() >= 0 && pos.method_10264() >= 0 && pos.method_10260() >= 0
            && pos.method_10263() < size[0] && pos.method_10264() < size[1] && pos.method_10260() < size[2],
            "block entity position");
    }

    /**
     * Decodes a flat index laid out x fastest, then z, then y: index = x + size[0]*(z +
     * size[2]*y). Example: size {4,3,5} and index 27 give x=3, y=27/20=1, z=(27/4)%5=1.
     */
    static class_2338 position(int index, int[] size) {
        return new class_2338(index % size[0], index / (size[0] * size[2]), (index / size[0]) % size[2]);
    }

    /**
     * Turns text such as "minecraft:stairs[facing=north,half=bottom]" into a tag with Name and
     * optional Properties. The text length is capped at 4096.
     */
    static class_2487 stateTag(String text) {
        require(text.length() <= 4096, "block state");
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        class_2487 state = new class_2487();
        state.method_10582("Name", name);
        if (bracket >= 0) {
            // The text must end with the bracket, and only one '[' may appear.
            require(text.endsWith("]") && text.indexOf('[', bracket + 1) < 0, "block state properties");
            class_2487 properties = new class_2487();
            String body = text.substring(bracket + 1, text.length() - 1);
            // Empty brackets give an empty Properties tag. Splitting with -1 keeps trailing empty
            // parts, so "a=b," fails instead of silently dropping the empty pair.
            if (!body.isEmpty()) for (String pair : body.split(",", -1)) {
                String[] kv = pair.split("=", -1);
                // Each pair needs exactly one '=', non-empty text on both sides, and a key not
                // seen before.
                require(kv.length == 2 && !kv[0].isEmpty() && !kv[1].isEmpty() && !properties.method_10545(kv[0]),
                    "block state property");
                properties.method_10582(kv[0], kv[1]);
            }
            state.method_10566("Properties", properties);
        }
        return state;
    }

    static class_2680 state(class_2487 original, int version) {
        // Works on a copy, so the caller's tag is never changed.
        class_2487 state = original.method_10553();
        // States older than 1451 get the class_3580 conversion first. They are then treated as
        // 1451, so the leaves step and the datafixer step see the converted form.
        if (version >= 0 && version < 1451) {
            state = (class_2487) class_3580.method_15597(new Dynamic<>(class_2509.field_11560, state))
                .convert(class_2509.field_11560).getValue();
            version = 1451;
        }
        int current = class_155.method_16673().method_37912().method_38494();
        // For minecraft leaves below 1496, decayable=false becomes persistent=true (and true
        // becomes false), check_decay is removed, and distance is set to 7.
        if (version >= 0 && version < 1496 && state.method_10558("Name").startsWith("minecraft:")
            && state.method_10558("Name").endsWith("_leaves")) {
            class_2487 properties = state.method_10562("Properties");
            if (properties.method_10545("decayable")) {
                properties.method_10582("persistent", Boolean.toString(properties.method_10558("decayable").equals("false")));
                properties.method_10551("decayable");
            }
            properties.method_10551("check_decay");
            properties.method_10582("distance", "7");
            state.method_10566("Properties", properties);
        }
        // Any remaining gap up to the current version goes through the datafixer, and the result
        // must be a compound.
        if (version >= 0 && version < current) {
            class_2520 fixed = class_3551.method_15450()
                .update(class_1208.field_5720, new Dynamic<>(class_2509.field_11560, state), version, current).getValue();
            require(fixed instanceof class_2487, "converted block state");
            state = (class_2487) fixed;
        }
        return VanillaStructureReader.readState(state);
    }

    /**
     * A non-null manual means the block is omitted for manual placement and the state is the
     * placeholder. When defaults is true, the Builder drops the cell's saved data.
     */
    record ResolvedState(class_2680 state, class_2960 manual, boolean defaults) {
    }

    /**
     * Looks up the user's choice by the unconverted Name. A name that fails to parse, or one with
     * no choice, goes through normal conversion and keeps its data.
     */
    static ResolvedState resolved(class_2487 original, int version) {
        class_2960 id = class_2960.method_12829(original.method_10558("Name"));
        ImportChoices.Choice choice = id == null ? null : SchematicReaders.choices().blocks().get(id);
        if (choice == null) return new ResolvedState(state(original, version), null, false);
        if (choice.manual()) return new ResolvedState(class_2246.field_10124.method_9564(), id, true);
        // A replacement must exist in the block registry and must not be air; air is refused so
        // omission goes through the manual path.
        if (!class_7923.field_41175.method_10250(choice.replacement())) {
            throw new ImportException("unknown_block", choice.replacement().toString());
        }
        class_2680 block = class_7923.field_41175.method_10223(choice.replacement()).method_9564();
        if (block.method_26215()) throw new ImportException("malformed", "use manual omission instead of air replacement");
        return new ResolvedState(block, null, true);
    }

    /**
     * Copies the tag and overwrites x, y and z with the given position.
     */
    static class_2487 at(class_2487 original, class_2338 pos) {
        class_2487 data = original.method_10553();
        data.method_10569("x", pos.method_10263());
        data.method_10569("y", pos.method_10264());
        data.method_10569("z", pos.method_10260());
        return data;
    }

    /**
     * Adds the offset to each of the three position values and rejects non-finite results or
     * results beyond 30,000,000. Returns a wrapper holding pos, a copy of nbt with Pos replaced,
     * and, when an anchor is present, blockPos.
     */
    static class_2487 entity(class_2487 data, class_2499 position, class_2338 offset) {
        require(position.size() == 3, "entity position");
        class_2499 normalized = new class_2499();
        int[] shift = {offset.method_10263(), offset.method_10264(), offset.method_10260()};
        for (int i = 0; i < 3; i++) {
            double value = position.method_10611(i) + shift[i];
            require(Double.isFinite(value) && Math.abs(value) <= 30_000_000, "entity position");
            normalized.add(class_2489.method_23241(value));
        }
        class_2487 copy = data.method_10553();
        copy.method_10566("Pos", normalized.method_10612());
        class_2487 wrapper = new class_2487();
        wrapper.method_10566("pos", normalized);
        wrapper.method_10566("nbt", copy);
        // If any TileX/TileY/TileZ key is present, all three must pass the type test. Each is
        // shifted with addExact.
        if (data.method_10545("TileX") || data.method_10545("TileY") || data.method_10545("TileZ")) {
            class_2499 anchor = new class_2499();
            int i = 0;
            for (String key : new String[] {"TileX", "TileY", "TileZ"}) {
                require(data.method_10573(key, 3), "entity attachment anchor");
                anchor.add(class_2497.method_23247(Math.addExact(data.method_10550(key), shift[i++])));
            }
            wrapper.method_10566("blockPos", anchor);
        }
        return wrapper;
    }

    /**
     * Accumulates one import. omitted maps 16-aligned section origins to 4096-slot arrays of
     * manual ids. manual keeps, per id in first-seen order, the first position and a count.
     */
    static final class Builder {
        private final SectionCells.Builder cells = new SectionCells.Builder();
        private final List<class_2487> entities = new ArrayList<>();
        private GridBounds bounds;
        private final Map<class_2338, class_2960[]> omitted = new HashMap<>();
        private final Map<class_2960, SchematicData.ManualBlock> manual = new LinkedHashMap<>();

        /**
         * Replaces any bounds gathered so far.
         */
        void sparseBounds(GridBounds value) {
            bounds = value;
        }

        /**
         * Inclusive max is min + size - 1, unioned with the existing bounds. Example: min
         * (10,0,-5) with size {4,3,2} gives max (13,2,-4).
         */
        void region(class_2338 min, int[] size) {
            volume(size[0], size[1], size[2]);
            class_2338 max = add(min, new class_2338(size[0] - 1, size[1] - 1, size[2] - 1));
            GridPos lo = new GridPos(min.method_10263(), min.method_10264(), min.method_10260());
            GridPos hi = new GridPos(max.method_10263(), max.method_10264(), max.method_10260());
            if (bounds != null) {
                lo = new GridPos(Math.min(lo.x(), bounds.min().x()), Math.min(lo.y(), bounds.min().y()), Math.min(lo.z(), bounds.min().z()));
                hi = new GridPos(Math.max(hi.x(), bounds.max().x()), Math.max(hi.y(), bounds.max().y()), Math.max(hi.z(), bounds.max().z()));
            }
            bounds = new GridBounds(lo, hi);
        }

        /**
         * Always keeps data and marks the cell identical, without consulting omissions.
         */
        void cell(class_2338 pos, class_2680 state, class_2487 data) {
            cells.add(pos, state, data, true);
        }

        void cell(class_2338 pos, ResolvedState state, class_2487 data) {
            cell(pos, state, data, true);
        }

        void cell(class_2338 pos, ResolvedState state, class_2487 data, boolean identical) {
            // Fast path, used only while no omission exists yet.
            if (state.manual() == null && omitted.isEmpty()) {
                cells.add(pos, state.state(), state.defaults() ? null : data, identical);
                return;
            }
            // Clearing the low four bits floors to the section origin, also for negatives.
            // Example: (17,-1,3) gives key (16,-16,0) and index 15*256 + 3*16 + 1 = 3889.
            class_2338 key = new class_2338(pos.method_10263() & ~15, pos.method_10264() & ~15, pos.method_10260() & ~15);
            int index = ((pos.method_10264() & 15) * 256) + ((pos.method_10260() & 15) * 16) + (pos.method_10263() & 15);
            class_2960[] section = omitted.get(key);
            class_2960 before = section == null ? null : section[index];
            if (state.manual() == null) {
                // A real block on a cell already omitted is an overlap.
                if (before != null) throw new ImportException("overlap", pos.method_23854());
                // Only a block that opens a new section is checked. Sections in both stores times
                // 4096 longs may not exceed 256 MiB, which is 8192 sections.
                if (!cells.hasSection(pos) && ((long) cells.sectionCount() + omitted.size() + 1) * 4096 * Long.BYTES > 256L * 1024 * 1024) {
                    throw new ImportException("memory_limit");
                }
                cells.add(pos, state.state(), state.defaults() ? null : data, identical);
                return;
            }
            // An omission conflicts with any stored cell, with an earlier different omission, or
            // with any earlier omission when identical is false.
            if (cells.contains(pos) || before != null && (!identical || !before.equals(state.manual()))) {
                throw new ImportException("overlap", pos.method_23854());
            }
            // A repeated identical omission is ignored and not counted again.
            if (before != null) return;
            if (section == null) {
                if (((long) cells.sectionCount() + omitted.size() + 1) * 4096 * Long.BYTES > 256L * 1024 * 1024) {
                    throw new ImportException("memory_limit");
                }
                section = new class_2960[4096];
                omitted.put(key, section);
            }
            section[index] = state.manual();
            // Keeps the first position seen for the id and raises its count with addExact.
            manual.compute(state.manual(), (id, value) -> new SchematicData.ManualBlock(id,
                value == null ? pos : value.pos(), value == null ? 1 : Math.addExact(value.count(), 1)));
        }

        void entity(class_2487 data) {
            // At most 4096 entities; the 4097th is rejected.
            if (entities.size() >= 4096) throw new ImportException("entity_limit");
            entities.add(data);
        }

        SchematicData finish(class_2487 original, int version) {
            SectionCells built = cells.build();
            // Versions 0..1495 get leaf distances recomputed after the cells are built.
            if (version >= 0 && version < 1496) built = LegacyLeaves.distances(built);
            // Needs bounds and at least one placed cell or manual block. Entities alone do not
            // count.
            require(bounds != null && (!built.isEmpty() || !manual.isEmpty()), "empty schematic");
            return new SchematicData(bounds, built, entities, version, original, List.copyOf(manual.values()));
        }
    }
}
