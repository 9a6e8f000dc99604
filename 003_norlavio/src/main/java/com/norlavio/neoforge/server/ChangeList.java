/*
 * Keeps a sequence of change records as an immutable random-access list in compact form. Builder
 * packs each change into pages of 4096 entries, holding three position ints and two states per
 * entry. Before and after data is kept only for entries that have any, in a map keyed by index.
 * build locks the builder and hands its page lists to ChangeList, whose get rebuilds a fresh
 * Change from those arrays on every call.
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
    * Sparse: only indices with at least one non-null data value have an entry, and a missing entry
    * reads back as both null.
    */
   private final Map<Integer, class_2487[]> data;
   private final int count;

   private ChangeList(ChangeList.Builder builder) {
      this.positions = List.copyOf(builder.positions);
      this.states = List.copyOf(builder.states);
      this.data = Map.copyOf(builder.data);
      this.count = builder.count;
   }

   @Override
   public int size() {
      return this.count;
   }

   @Override
   public CreativeRecord.Change get(int index) {
      Objects.checkIndex(index, this.count);
      // For example, index 9000 is page 2, slot 808, so its position sits at ints 2424..2426 and
      // its states at 1616 and 1617.
      int page = index / 4096;
      int i = index % 4096;
      int[] positionPage = this.positions.get(page);
      class_2680[] statePage = this.states.get(page);
      class_2487[] dataPair = this.data.get(index);
      return new CreativeRecord.Change(
         new class_2338(positionPage[i * 3], positionPage[i * 3 + 1], positionPage[i * 3 + 2]),
         statePage[i * 2],
         statePage[i * 2 + 1],
         dataPair == null ? null : dataPair[0],
         dataPair == null ? null : dataPair[1]
      );
   }

   public static final class Builder {
      private final List<int[]> positions = new ArrayList<>();
      private final List<class_2680[]> states = new ArrayList<>();
      private final Map<Integer, class_2487[]> data = new HashMap<>();
      private int count;
      private boolean built;

      public int size() {
         return this.count;
      }

      public void add(CreativeRecord.Change change) {
         if (this.built) {
            throw new IllegalStateException("Already built");
         } else {
            int i = this.count % 4096;
            // A new page is added each time count reaches a multiple of 4096, sized for 4096
            // entries: 12288 ints and 8192 states.
            if (i == 0) {
               this.positions.add(new int[12288]);
               this.states.add(new class_2680[8192]);
            }

            class_2487 before = change.beforeData();
            class_2487 after = change.afterData();
            if (before != null || after != null) {
               // Data is keyed by the pre-increment count, which is the same index get later
               // receives.
               this.data.put(this.count, new class_2487[]{before, after});
            }

            int[] positionPage = this.positions.get(this.positions.size() - 1);
            class_2680[] statePage = this.states.get(this.states.size() - 1);
            positionPage[i * 3] = change.pos().method_10263();
            positionPage[i * 3 + 1] = change.pos().method_10264();
            positionPage[i * 3 + 2] = change.pos().method_10260();
            statePage[i * 2] = change.before();
            statePage[i * 2 + 1] = change.after();
            this.count++;
         }
      }

      public ChangeList build() {
         if (this.built) {
            throw new IllegalStateException("Already built");
         } else {
            // Setting built first makes both later add and build calls fail, so the pages handed
            // over no longer change.
            this.built = true;
            return new ChangeList(this);
         }
      }
   }
}
