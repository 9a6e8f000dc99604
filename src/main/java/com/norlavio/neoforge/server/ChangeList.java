/*
 * Keeps an undo record's block changes as an immutable random-access list. Positions and
 * before/after states are packed into fixed pages of 4096 changes, and NBT is kept only for
 * changes that have any. Builder appends changes in order and can build once; get unpacks one
 * change on each call.
 */
package com.norlavio.neoforge.server;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** fixed pages of packed positions and states plus sparse NBT for the undo record's changes */
public final class ChangeList extends AbstractList<CreativeRecord.Change> implements RandomAccess {
    /**
     * Each page holds 4096 changes: 12,288 ints for positions and 8,192 states for before and
     * after.
     */
    private static final int PAGE = 4096;
    private final List<int[]> positions;
    private final List<BlockState[]> states;
    private final Map<Integer, CompoundTag[]> data;
    private final int count;

    private ChangeList(Builder b) {
        this.positions = List.copyOf(b.positions);
        this.states = List.copyOf(b.states);
        // List.copyOf copies only the page lists, so built lists share their page arrays with the
        // Builder, which refuses further adds once built.
        this.data = Map.copyOf(b.data);
        this.count = b.count;
    }

    @Override public int size() { return count; }

    @Override public CreativeRecord.Change get(int index) {
        Objects.checkIndex(index, count);
        // Index 5000 gives page 1, slot 904; its position sits at ints 2712 to 2714 and its states
        // at 1808 and 1809.
        int page = index / PAGE, i = index % PAGE;
        int[] p = positions.get(page);
        BlockState[] s = states.get(page);
        // A null entry means both tags are null.
        CompoundTag[] n = data.get(index);
        return new CreativeRecord.Change(
                new BlockPos(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]),
                s[i * 2], s[i * 2 + 1],
                n == null ? null : n[0], n == null ? null : n[1]);
    }

    public static final class Builder {
        private final List<int[]> positions = new ArrayList<>();
        private final List<BlockState[]> states = new ArrayList<>();
        private final Map<Integer, CompoundTag[]> data = new HashMap<>();
        private int count;
        private boolean built;

        public int size() { return count; }

        public void add(CreativeRecord.Change c) {
            if (built) throw new IllegalStateException("Already built");
            int i = count % PAGE;
            // Starts a new page at every 4096th change; slots in the last page after count stay
            // empty and are never read, because of checkIndex.
            if (i == 0) {
                positions.add(new int[PAGE * 3]);
                states.add(new BlockState[PAGE * 2]);
            }
            CompoundTag before = c.beforeData(), after = c.afterData();
            // Keyed by the overall index, and stored only when at least one tag is non-null.
            if (before != null || after != null) data.put(count, new CompoundTag[]{before, after});
            int[] p = positions.getLast(); BlockState[] s = states.getLast();
            p[i * 3] = c.pos().getX(); p[i * 3 + 1] = c.pos().getY(); p[i * 3 + 2] = c.pos().getZ();
            s[i * 2] = c.before(); s[i * 2 + 1] = c.after();
            count++;
        }

        public ChangeList build() {
            if (built) throw new IllegalStateException("Already built");
            built = true;
            return new ChangeList(this);
        }
    }
}
