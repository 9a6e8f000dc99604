/*
 * Stores schematic cells grouped into 16×16×16 sections and exposes them as a read-only
 * random-access list. The Builder collects positions into per-section state arrays and rejects
 * repeats. It sorts sections by origin Y, then Z, then X, and passes them to the constructor. The
 * constructor records each section's cumulative end index so get can find a flat index's section
 * by binary search. Every position splits into a section origin and a 0–4095 offset; these keys
 * index the lookup map, the state arrays and the data maps alike. withStates and withData return
 * new instances that reuse untouched sections and rebuild only the changed ones.
 */
package com.norlavio.neoforge.schematic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable sectioned list of schematic cells. */
public final class SectionCells extends AbstractList<SchematicData.Cell> implements RandomAccess {
    private final List<Section> sections;
    /**
     * Section origin to section, used by stateAt, indexAt, withStates and withData.
     */
    private final Map<BlockPos, Section> lookup;
    /**
     * List index of each section's first cell, so indexAt can add a cell's rank within its
     * section.
     */
    private final Map<BlockPos, Integer> starts = new HashMap<>();
    /**
     * ends[i] is the exclusive end index of section i in list order; it never decreases, so get
     * can binary-search it.
     */
    private final int[] ends;
    private final int size;

    private SectionCells(Collection<Section> input) {
        this.sections = List.copyOf(input);
        this.lookup = new HashMap<>();
        this.ends = new int[sections.size()];
        int count = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            starts.put(s.origin, count);
            // addExact throws ArithmeticException instead of wrapping if the total cell count
            // passes Integer.MAX_VALUE.
            count = Math.addExact(count, s.offsets.length);
            ends[i] = count;
            lookup.put(s.origin, s);
        }
        this.size = count;
    }

    static public SectionCells copyOf(List<SchematicData.Cell> input) {
        // An existing instance is returned as is because it cannot change; any other list is
        // rebuilt, and a repeated position throws duplicate_cell because allowIdentical is false.
        if (input instanceof SectionCells cells) return cells;
        Builder builder = new Builder();
        for (SchematicData.Cell c : input) builder.add(c.position(), c.state(), c.data(), false);
        return builder.build();
    }

    public List<Section> sections() { return sections; }
    @Override public int size() { return size; }

    @Override
    public SchematicData.Cell get(int index) {
        Objects.checkIndex(index, size);
        // Searching for index + 1 finds the first section whose end exceeds index: with section
        // sizes 3 and 5, ends is [3, 8]; index 3 searches 4, misses with insertion point 1, so
        // section 1 and local index 3 - 3 = 0, while index 2 searches 3 and hits section 0.
        int found = Arrays.binarySearch(ends, index + 1);
        int section = found >= 0 ? found : -found - 1;
        return sections.get(section).cell(index - (section == 0 ? 0 : ends[section - 1]));
    }

    /**
     * Returns null both when no section covers pos and when the section holds no cell at that
     * offset.
     */
    public BlockState stateAt(BlockPos pos) {
        Section s = lookup.get(origin(pos));
        return s == null ? null : s.states[offset(pos)];
    }

    /**
     * Offsets are ascending, so the binary search gives the cell's rank in its section, and adding
     * the section's start gives its list index; -1 when absent.
     */
    public int indexAt(BlockPos pos) {
        BlockPos key = origin(pos);
        Section s = lookup.get(key);
        if (s == null) return -1;
        int i = Arrays.binarySearch(s.offsets, offset(pos));
        return i < 0 ? -1 : starts.get(key) + i;
    }

    /**
     * Every position must already hold a cell, otherwise IllegalArgumentException; each touched
     * section's state array is cloned once and all its replacements go into that clone, so this
     * instance is unchanged.
     */
    SectionCells withStates(Map<BlockPos, BlockState> replacements) {
        if (replacements.isEmpty()) return this;
        HashMap<BlockPos, BlockState[]> arrays = new HashMap<>();
        replacements.forEach((pos, state) -> {
            BlockPos key = origin(pos); Section target = lookup.get(key);
            if (target == null || target.states[offset(pos)] == null) throw new IllegalArgumentException("Missing state cell");
            arrays.computeIfAbsent(key, k -> target.states.clone())[offset(pos)] = state;
        });
        ArrayList<Section> result = new ArrayList<>();
        // Walks the existing section order, reusing each untouched section as it is.
        for (Section section : sections) {
            BlockState[] states = arrays.get(section.origin);
            result.add(states == null ? section : new Section(section.origin, states, section.data));
        }
        return new SectionCells(result);
    }

    /**
     * A null or empty tag removes the data at that position, and any other tag is stored as a
     * copy; each touched section starts from a copy of its map, and the position must hold a state
     * or IllegalArgumentException is thrown.
     */
    public SectionCells withData(Map<BlockPos, CompoundTag> replacements) {
        if (replacements.isEmpty()) return this;
        HashMap<BlockPos, Map<Integer, CompoundTag>> maps = new HashMap<>();
        replacements.forEach((pos, n) -> {
            BlockPos key = origin(pos); Section target = lookup.get(key);
            if (target == null || target.states[offset(pos)] == null) throw new IllegalArgumentException("Missing data cell");
            Map<Integer, CompoundTag> sectionMap = maps.computeIfAbsent(key, k -> new HashMap<>(target.data));
            if (n == null || n.isEmpty()) sectionMap.remove(offset(pos)); else sectionMap.put(offset(pos), n.copy());
        });
        ArrayList<Section> result = new ArrayList<>();
        for (Section section : sections) {
            Map<Integer, CompoundTag> map = maps.get(section.origin);
            result.add(map == null ? section : new Section(section.origin, section.states, Map.copyOf(map)));
        }
        return new SectionCells(result);
    }

    /**
     * Clearing the low four bits rounds each coordinate down to a multiple of 16, negatives
     * included: x = -1 gives -16.
     */
    private static BlockPos origin(BlockPos pos) { return new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15); }
    /**
     * Packs local coordinates as y*256 + z*16 + x in 0..4095: (18, -1, 5) has origin (16, -16, 0)
     * and offset 15*256 + 5*16 + 2 = 3922.
     */
    private static int offset(BlockPos pos) { return (pos.getY() & 15) * 256 + (pos.getZ() & 15) * 16 + (pos.getX() & 15); }

    /** One 16-cubed section; block-entity data is keyed by the same offsets as the states. */
    public static final class Section {
        private final BlockPos origin;
        private final BlockState[] states;
        private final Map<Integer, CompoundTag> data;
        /**
         * Ascending offsets of the occupied slots; its length is the section's cell count, and
         * cell(k) returns the k-th one.
         */
        private final int[] offsets;

        private Section(BlockPos origin, BlockState[] states, Map<Integer, CompoundTag> data) {
            this.origin = origin; this.states = states; this.data = data;
            // Scans all 4096 slots in order, so cells within a section run by y, then z, then x.
            this.offsets = IntStream.range(0, 4096).filter(i -> states[i] != null).toArray();
        }

        public BlockPos origin() { return origin; }
        public int size() { return offsets.length; }
        public SchematicData.Cell cell(int index) {
            int i = offsets[index];
            // Reverses offset(): x is the low four bits, z the next four, and y the bits from
            // eight up.
            return new SchematicData.Cell(origin.offset(i & 15, i >> 8, (i >> 4) & 15), states[i], data.get(i));
        }
    }

    /** Collects cells into 16-cubed sections, rejecting duplicate cells. */
    public static final class Builder {
        /**
         * Keyed by section origin; build sorts the sections, so insertion order does not decide
         * list order.
         */
        private final Map<BlockPos, MutableSection> sections = new LinkedHashMap<>();
        /**
         * Set by build; the built sections take the mutable state arrays directly, so later adds
         * are refused to keep them from changing.
         */
        private boolean finished;

        public boolean contains(BlockPos pos) {
            MutableSection section = sections.get(origin(pos));
            return section != null && section.states[offset(pos)] != null;
        }

        public int sectionCount() { return sections.size(); }

        public boolean hasSection(BlockPos pos) { return sections.containsKey(origin(pos)); }

        public void add(BlockPos pos, BlockState state, CompoundTag data, boolean allowIdentical) {
            if (finished) throw new IllegalStateException("Builder already consumed");
            RawDataBounds.block(data);
            BlockPos key = origin(pos);
            MutableSection s = sections.get(key);
            if (s == null) {
                // Each new section counts 32768 toward ImportLimits.SECTION_BYTES, checked in long
                // arithmetic before it is allocated.
                if ((sections.size() + 1L) * 32768L > ImportLimits.SECTION_BYTES) throw new ImportException("memory_limit");
                s = new MutableSection(); sections.put(key, s);
            }
            int i = offset(pos);
            BlockState before = s.states[i];
            CompoundTag existing = s.data.get(i);
            // An empty tag counts as no data, both when storing and when comparing with an
            // existing cell.
            CompoundTag saved = data == null || data.isEmpty() ? null : data;
            // A second add at a filled position throws duplicate_cell without allowIdentical; with
            // it, the same state with equal data is ignored and anything else is overlap.
            if (before != null) {
                if (!allowIdentical) throw new ImportException("duplicate_cell", pos.toShortString());
                if (before.equals(state) && Objects.equals(existing, saved)) return;
                throw new ImportException("overlap", pos.toShortString());
            }
            s.states[i] = state;
            if (saved != null) s.data.put(i, saved.copy());
        }

        public SectionCells build() {
            if (finished) throw new IllegalStateException("Builder already consumed");
            finished = true;
            ArrayList<Section> result = new ArrayList<>();
            sections.forEach((pos, s) -> result.add(new Section(pos, s.states, Map.copyOf(s.data))));
            // Orders sections by origin Y, then Z, then X, matching the y, z, x order inside each
            // section.
            result.sort(Comparator.comparingInt((Section s) -> s.origin.getY())
                    .thenComparingInt(s -> s.origin.getZ()).thenComparingInt(s -> s.origin.getX()));
            return new SectionCells(result);
        }

        private static final class MutableSection {
            final BlockState[] states = new BlockState[4096];
            final Map<Integer, CompoundTag> data = new HashMap<>();
        }
    }
}
