/*
 * Decides, over several ticks, which block changes and entity spawns in a CreativeRecord can be
 * undone for its owner. tick walks a resumable cursor (stage, index) through the stages. It
 * indexes change positions, then checks each change and spawn that is not yet undone against the
 * world and permissions, blocking any that fail. Blocking then spreads through linked positions by
 * way of a queue and a posted GroupEvent, and the unblocked change indices are collected last. The
 * selection getters only answer once done() is true; conflicts, examples and reason describe what
 * was blocked.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedBlockData;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1530;
import net.minecraft.class_1533;
import net.minecraft.class_2244;
import net.minecraft.class_2281;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2745;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_3222;

public final class UndoSelection {
   private final CreativeRecord record;
   private final class_3222 player;
   private final BitSet doneBlocks;
   private final BitSet doneEntities;
   /**
    * Indices of changes that must stay in place. A bit is only set by block(), which also queues
    * the index for spreading in stage 3.
    */
   private final BitSet blocked = new BitSet();
   private final BitSet blockedEntities = new BitSet();
   /**
    * Maps a position packed by method_10063 to its change index. The -1 default marks "no recorded
    * change here", which every lookup tests for with < 0 or >= 0.
    */
   private final Long2IntOpenHashMap locations = new Long2IntOpenHashMap();
   private final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
   /**
    * Keyed by change index and filled in stage 1 for each change whose CreateUndoGroups.links list
    * is not empty; read by nativeGroupPositions and by stage 3.
    */
   private final Map<Integer, List<class_2338>> nativeGroups = new HashMap<>();
   /**
    * Positions of blocked changes in blocking order, capped at 64 by block().
    */
   private final List<class_2338> examples = new ArrayList<>();
   /**
    * Together with index, this lets tick stop anywhere and resume on the next call; index is reset
    * to 0 at every stage change except the final one.
    */
   private int stage;
   private int index;
   /**
    * Message of the first failure that made conflicts() reach 1, with the prefix length cut off;
    * it stays "conflict" if nothing failed.
    */
   private String firstReason = "conflict";
   /**
    * Appended in stage 4 in ascending index order, so it matches selectedBlocks() bit for bit.
    */
   private final IntArrayList selectedIndices = new IntArrayList();

   /**
    * Throws PasteException("dimension") unless record.owner() equals the player's method_5667()
    * and record.dimension() equals the key of the player's method_51469(), so the selection is
    * only built for that pairing.
    */
   public UndoSelection(CreativeRecord record, class_3222 player) {
      this.record = record;
      this.player = player;
      this.doneBlocks = record.undoneBlocks();
      this.doneEntities = record.undoneEntities();
      this.locations.defaultReturnValue(-1);
      if (!record.owner().equals(player.method_5667()) || !((Object)record.dimension()).equals(player.method_51469().method_27983())) {
         throw new PasteException("dimension");
      }
   }

   /**
    * Union of the link lists of changes that are not blocked, with duplicates merged by the set.
    * It can be called before done(), in which case it reflects only the changes checked so far.
    */
   public Set<class_2338> nativeGroupPositions() {
      HashSet<class_2338> result = new HashSet<>();
      for (Map.Entry<Integer, List<class_2338>> entry : this.nativeGroups.entrySet()) {
         if (!this.blocked.get(entry.getKey().intValue())) {
            result.addAll(entry.getValue());
         }
      }
      return Set.copyOf(result);
   }

   public boolean done() {
      return this.stage == 5;
   }

   /**
    * Unlike selectedBlockAt, this does not check done(), and it reads 0 until stage 4 starts
    * adding indices.
    */
   public int selectedBlockCount() {
      return this.selectedIndices.size();
   }

   public int selectedBlockAt(int index) {
      if (!this.done()) {
         throw new IllegalStateException("Inspection unfinished");
      } else {
         return this.selectedIndices.getInt(index);
      }
   }

   /**
    * Blocked changes include those blocked by spreading and by protectEntitySupports, not only
    * failed checks.
    */
   public int conflicts() {
      return this.blocked.cardinality() + this.blockedEntities.cardinality();
   }

   public List<class_2338> examples() {
      return List.copyOf(this.examples);
   }

   public String reason() {
      return this.firstReason;
   }

   /**
    * Every change index that is neither already undone nor blocked. For example, 5 changes with
    * done {1} and blocked {3} give {0, 2, 4}.
    */
   public BitSet selectedBlocks() {
      if (!this.done()) {
         throw new IllegalStateException("Inspection unfinished");
      } else {
         BitSet bits = new BitSet();
         bits.set(0, this.record.changes().size());
         bits.andNot(this.doneBlocks);
         bits.andNot(this.blocked);
         return bits;
      }
   }

   public BitSet selectedEntities() {
      if (!this.done()) {
         throw new IllegalStateException("Inspection unfinished");
      } else {
         BitSet bits = new BitSet();
         bits.set(0, this.record.entities().size());
         bits.andNot(this.doneEntities);
         bits.andNot(this.blockedEntities);
         return bits;
      }
   }

   // Stages: 0 index positions, 1 check blocks, 2 check entities, 3 spread blocks through linked groups, 4 collect selection, 5 done.
   public void tick(long deadline, int budget) {
      // Each pass handles one item of the current stage, and a stage transition also uses a pass.
      // The loop stops at budget passes, at the nanoTime deadline or when done, so large records
      // spread across calls.
      for(int processed = 0; processed < budget && !this.done() && System.nanoTime() < deadline; ++processed) {
         if (this.stage == 0) {
            if (this.index == this.record.changes().size()) {
               this.index = 0;
               ++this.stage;
            } else {
               // If two changes share a position, the later index overwrites the earlier one, and
               // lookups then only find the later change.
               this.locations.put(((CreativeRecord.Change)this.record.changes().get(this.index)).pos().method_10063(), this.index++);
            }
         } else if (this.stage == 1) {
            if (this.index == this.record.changes().size()) {
               this.index = 0;
               ++this.stage;
            } else {
               int i = this.index++;
               if (!this.doneBlocks.get(i)) {
                  CreativeRecord.Change c = (CreativeRecord.Change)this.record.changes().get(i);

                  try {
                     CreativePaster.requireLoaded(this.player.method_51469(), c.pos());
                     // A change in a linked group is only undoable if every linked position is
                     // itself a recorded change that is not yet undone. A link to an unrecorded
                     // position (lookup -1) makes it a conflict.
                     List<class_2338> links = CreateUndoGroups.links(this.player.method_51469(), c.pos());
                     if (!links.isEmpty()) {
                        this.nativeGroups.put(i, links);

                        for (class_2338 linked : links) {
                           int member = this.locations.get(linked.method_10063());
                           if (member < 0 || this.doneBlocks.get(member)) {
                              throw new PasteException("conflict");
                           }
                        }
                     }

                     // The world must still hold exactly this change's after state and data;
                     // anything edited since then counts as a conflict.
                     if (!SavedBlockData.exact(this.player.method_51469(), c.pos(), c.after(), c.afterData())) {
                        throw new PasteException("conflict");
                     }

                     // Permission is checked for the inverse change, which writes the before state
                     // back.
                     CreativePaster.permission(this.player, inverse(c), true);
                  } catch (PasteException ex) {
                     // Unloaded chunks: retry this change on a later tick.
                     if (ex.getMessage().endsWith(".chunks")) {
                        // Stepping index back means the same change is checked again next time.
                        // The exception leaves tick without blocking anything.
                        --this.index;
                        throw ex;
                     }

                     // Any other failure blocks the change, and through the queue it may later
                     // block its linked changes in stage 3.
                     this.block(i);
                     if (this.conflicts() == 1) {
                        this.firstReason = ex.getMessage().substring("norlavio.paste.".length());
                     }
                  }
               }
            }
         } else if (this.stage == 2) {
            if (this.index == this.record.entities().size()) {
               this.index = 0;
               ++this.stage;
            } else {
               int i = this.index++;
               if (!this.doneEntities.get(i)) {
                  try {
                     class_1297 entity = EntityWorld.existing(this.player.method_51469(), (CreativeRecord.Spawn)this.record.entities().get(i));
                     EntityWorld.permission(this.player, entity, true);
                  } catch (PasteException ex) {
                     if (ex.getMessage().endsWith(".chunks")) {
                        --this.index;
                        throw ex;
                     }

                     // A kept entity also keeps the blocks that support it. If that lookup throws,
                     // index is stepped back so the spawn is tried again on a later tick.
                     this.blockedEntities.set(i);
                     if (this.conflicts() == 1) {
                        this.firstReason = ex.getMessage().substring("norlavio.paste.".length());
                     }

                     try {
                        this.protectEntitySupports((CreativeRecord.Spawn)this.record.entities().get(i));
                     } catch (PasteException unavailable) {
                        --this.index;
                        throw unavailable;
                     }
                  }
               }
            }
         } else if (this.stage == 4) {
            if (this.index == this.record.changes().size()) {
               // index is not reset here, and once stage is 5 done() stops the loop.
               this.stage = 5;
            } else {
               int i = this.index++;
               if (!this.doneBlocks.get(i) && !this.blocked.get(i)) {
                  this.selectedIndices.add(i);
               }
            }
         } else if (this.queue.isEmpty()) {
            // This branch is stage 3. An empty queue means spreading has reached a fixed point.
            this.stage = 4;
            this.index = 0;
         } else {
            // Each blocked change gathers its native links and the partners of its before and
            // after states, and listeners of the posted event may add more. Every recorded change
            // at those positions that is not yet undone is blocked and queued. Because block()
            // ignores indices already blocked, each index is queued at most once and the spreading
            // ends.
            int i = this.queue.dequeueInt();
            CreativeRecord.Change c = (CreativeRecord.Change)this.record.changes().get(i);
            UndoSelection.GroupEvent event = new UndoSelection.GroupEvent(c);

            for (class_2338 linked : this.nativeGroups.getOrDefault(i, List.of())) {
               event.link(linked);
            }

            // Both states are tried, since a partner may exist on only one side of the change.
            for (class_2680 state : List.of(c.before(), c.after())) {
               class_2338 partner = partner(c.pos(), state);
               if (partner != null) {
                  event.link(partner);
               }
            }

            Events.post(event);

            for (class_2338 pos : event.linked) {
               int other = this.locations.get(pos.method_10063());
               if (other >= 0 && !this.doneBlocks.get(other)) {
                  this.block(other);
               }
            }
         }
      }

   }

   // Blocks that hold up a kept hanging entity must not be undone.
   private void protectEntitySupports(CreativeRecord.Spawn spawn) {
      // Without a live entity for spawn.id() nothing is protected. Each class_1530 member of its
      // EntityGraphs group gets a support box, and every recorded change in that box that is not
      // yet undone is blocked.
      class_1297 entity = this.player.method_51469().method_14190(spawn.id());
      if (entity != null) {
         for (class_1297 member : EntityGraphs.members(entity)) {
            if (!(member instanceof class_1530)) {
               continue;
            }

            class_1530 hanging = (class_1530)member;

            class_238 support;
            // Any failure here propagates to tick, which retries the spawn later.
            EntityWorld.loaded(this.player.method_51469(), hanging);
            // For class_1533, the box is the one block next to method_6896() against
            // method_5735(), passed through method_1011(1.0E-7).
            if ((Object)hanging instanceof class_1533) {
               support = (new class_238(hanging.method_6896().method_10093(hanging.method_5735().method_10153()))).method_1011(1.0E-7D);
            } else {
               // Any other class_1530 type must be class_1299.field_6120, or
               // PasteException("entity_support") is thrown.
               if (hanging.method_5864() != class_1299.field_6120) {
                  throw new PasteException("entity_support");
               }

               class_2350 direction = hanging.method_5735();
               // The entity's box is moved half a block against its direction on each axis, then
               // passed through method_1011(1.0E-7).
               support = hanging.method_5829().method_989(-0.5D * (double)direction.method_10148(), -0.5D * (double)direction.method_10164(), -0.5D * (double)direction.method_10165()).method_1011(1.0E-7D);
            }

            // Visits every position between the two corners of the box, both ends included.
            for (class_2338 pos : class_2338.method_10097(class_2338.method_49637(support.field_1323, support.field_1322, support.field_1321), class_2338.method_49637(support.field_1320, support.field_1325, support.field_1324))) {
               int index = this.locations.get(pos.method_10063());
               if (index >= 0 && !this.doneBlocks.get(index)) {
                  this.block(index);
               }
            }
         }
      }
   }

   private void block(int index) {
      // Repeat calls do nothing, so the queue, the examples and the count of blocked bits stay
      // free of duplicates.
      if (!this.blocked.get(index)) {
         this.blocked.set(index);
         this.queue.enqueue(index);
         if (this.examples.size() < 64) {
            this.examples.add(((CreativeRecord.Change)this.record.changes().get(index)).pos());
         }

      }
   }

   /**
    * Swaps before with after and their data. For example, Change(p, A, B, dA, dB) becomes
    * Change(p, B, A, dB, dA), so applying it restores the earlier state.
    */
   public static CreativeRecord.Change inverse(CreativeRecord.Change c) {
      return new CreativeRecord.Change(c.pos(), c.after(), c.before(), c.afterData(), c.beforeData());
   }

   // The other half of a bed, door, tall plant or double chest.
   private static class_2338 partner(class_2338 pos, class_2680 state) {
      // For class_2244, steps along the field_11177 value or its opposite depending on field_9967.
      // For class_2323 and class_2320, steps up or down by field_12533. For class_2281 whose
      // field_10770 is not field_12569, steps by method_9758. Anything else has no partner, so
      // null is returned.
      if ((Object)state.method_26204() instanceof class_2244) {
         return pos.method_10093(state.method_11654((class_2769)class_2244.field_9967) == class_2742.field_12557 ? (class_2350)state.method_11654((class_2769)class_2244.field_11177) : ((class_2350)state.method_11654((class_2769)class_2244.field_11177)).method_10153());
      } else if (!((Object)state.method_26204() instanceof class_2323) && !((Object)state.method_26204() instanceof class_2320)) {
         return (Object)state.method_26204() instanceof class_2281 && state.method_11654((class_2769)class_2281.field_10770) != class_2745.field_12569 ? pos.method_10093(class_2281.method_9758(state)) : null;
      } else {
         return state.method_11654((class_2769)class_2741.field_12533) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
      }
   }

   /**
    * Posted once per blocked change in stage 3 so listeners can add positions via link. linked
    * keeps insertion order and drops repeats.
    */
   public static final class GroupEvent extends Event {
      public final CreativeRecord.Change change;
      private final Set<class_2338> linked = new LinkedHashSet<>();

      private GroupEvent(CreativeRecord.Change change) {
         this.change = change;
      }

      public void link(class_2338 pos) {
         // The size is checked before adding, so once 256 positions are held any further call
         // throws, even for a repeat. Nothing in tick catches this.
         if (this.linked.size() >= 256) {
            throw new IllegalArgumentException("Undo group limit");
         } else {
            this.linked.add(pos.method_10062());
         }
      }
   }
}
