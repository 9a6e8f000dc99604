/*
 * Keeps block change records compactly as a read-only list. Builder packs each change into pages
 * of 4096 entries, three ints of position and two states per entry, and keeps before and after
 * data only for entries that have some, keyed by index. get builds a fresh CreativeRecord.Change
 * from those arrays on every call.
 */
package com.norlavio.neoforge.server;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

public final class ChangeList extends AbstractList<CreativeRecord.Change> implements RandomAccess {
    private static final int PAGE = 4096;
    private final List<int[]> positions;
    private final List<class_2680[]> states;
    /**
     * Keyed by absolute index and holding {before, after}; an entry with neither is absent and
     * reads back as two nulls.
     */
    private final Map<Integer, class_2487[]> data;
    private final int count;

    private ChangeList(Builder builder) {
        this.positions = List.copyOf(builder.positions);
        this.states = List.copyOf(builder.states);
        this.data = Map.copyOf(builder.data);
        this.count = builder.count;
    }

    @Override
    public int size() { return count; }

    @Override
    public CreativeRecord.Change get(int index) {
        // Guards the unfilled tail of the last page, whose slots still hold zeros and nulls.
        Objects.checkIndex(index, count);
        // E.g. index 5000 is page 1, slot 904, with x, y and z at 2712 to 2714 and its states at
        // 1808 and 1809.
        int page = index / PAGE;
        int i = index % PAGE;
        int[] pagePositions = positions.get(page);
        class_2680[] pageStates = states.get(page);
        class_2487[] pageData = data.get(index);
        return new CreativeRecord.Change(
                new class_2338(pagePositions[i * 3], pagePositions[i * 3 + 1], pagePositions[i * 3 + 2]),
                pageStates[i * 2], pageStates[i * 2 + 1],
                pageData == null ? null : pageData[0], pageData == null ? null : pageData[1]);
    }

    public static final class Builder {
        private final List<int[]> positions = new ArrayList<>();
        private final List<class_2680[]> states = new ArrayList<>();
        private final Map<Integer, class_2487[]> data = new HashMap<>();
        private int count;
        private boolean built;

        public int size() { return count; }

        public void add(CreativeRecord.Change c) {
            if (built) throw new IllegalStateException("Already built");
            // A new pair of page arrays is made whenever count reaches a multiple of PAGE,
            // including on the very first add.
            int i = count % PAGE;
            if (i == 0) {
                positions.add(new int[PAGE * 3]);
                states.add(new class_2680[PAGE * 2]);
            }
            var before = c.beforeData();
            var after = c.afterData();
            if (before != null || after != null) data.put(count, new class_2487[] { before, after });
            int[] pagePositions = positions.getLast();
            class_2680[] pageStates = states.getLast();
            pagePositions[i * 3] = c.pos().method_10263();
            pagePositions[i * 3 + 1] = c.pos().method_10264();
            pagePositions[i * 3 + 2] = c.pos().method_10260();
            pageStates[i * 2] = c.before();
            pageStates[i * 2 + 1] = c.after();
            count++;
        }

        public ChangeList build() {
            // A builder yields one list, and that list shares the builder's page arrays, which is
            // why add is refused after build.
            if (built) throw new IllegalStateException("Already built");
            built = true;
            return new ChangeList(this);
        }
    }
}
