/*
 * Decides, spread over several ticks, which block changes and spawned entities of one
 * CreativeRecord its owning player may undo. tick runs a stage machine. Stage 0 maps each change's
 * packed position to its index. Stage 1 checks each pending change: that it is loaded, its native
 * links, that the world still matches its after state, and permission for the inverse. Stage 2
 * checks each pending entity. Stage 3 drains a queue that spreads blocking to linked positions,
 * and stage 4 collects the surviving indices. block() is the one place that marks a change
 * blocked, queues it and records an example, and the selection getters are meaningful once done()
 * reports stage 5.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.VersionBridge;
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

/** Incremental, tick-budgeted inspection deciding which parts of one creative record can be undone. */
public final class UndoSelection {
  /** Lets other code link positions that must stay with a blocked change. */
  public static final class GroupEvent extends Event {
    /**
     * The change being spread. After the event is posted, each linked position that maps to a
     * pending change in the record is blocked as well.
     */
    public final CreativeRecord.Change change;
    private final Set<class_2338> linked = new LinkedHashSet<>();

    private GroupEvent(CreativeRecord.Change change) {
      this.change = change;
    }

    /** Links a position whose recorded change is blocked together with this one. */
    public void link(class_2338 position) {
      // Once 256 positions are held, any further call throws, even for a position already present.
      if (linked.size() >= 256) throw new IllegalArgumentException("Undo group limit");
      linked.add(position.method_10062());
    }
  }

  private final CreativeRecord record;
  private final class_3222 player;
  /**
   * Indices the record already reports as undone; every stage skips them, and they are left out of
   * the selection.
   */
  private final BitSet doneBlocks;
  private final BitSet doneEntities;
  private final BitSet blocked = new BitSet();
  private final BitSet blockedEntities = new BitSet();
  /**
   * Maps a packed position (method_10063) to a change index, and returns -1 for positions outside
   * the record. If two changes share a position, the later index wins because stage 0 inserts in
   * order.
   */
  private final Long2IntOpenHashMap locations = new Long2IntOpenHashMap();
  private final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
  /**
   * Maps a change index to the positions CreateUndoGroups.links returned for it in stage 1.
   */
  private final Map<Integer, List<class_2338>> nativeGroups = new HashMap<>();

  /** Positions of native link groups whose owning change was not blocked. */
  public Set<class_2338> nativeGroupPositions() {
    // Gathers the native link positions of changes that are not blocked and returns them as an
    // immutable copy.
    HashSet<class_2338> result = new HashSet<>();
    for (Map.Entry<Integer, List<class_2338>> entry : nativeGroups.entrySet()) {
      if (!blocked.get(entry.getKey())) result.addAll(entry.getValue());
    }
    return Set.copyOf(result);
  }

  private final List<class_2338> examples = new ArrayList<>();
  private int stage, index;
  /**
   * Set from the first blocked item's exception message with the "norlavio.paste." prefix removed,
   * so messages reaching it must start with that prefix.
   */
  private String firstReason = "conflict";
  private final IntArrayList selectedIndices = new IntArrayList();

  public UndoSelection(CreativeRecord record, class_3222 player) {
    this.record = record;
    this.player = player;
    this.doneBlocks = record.undoneBlocks();
    this.doneEntities = record.undoneEntities();
    locations.defaultReturnValue(-1);
    // Only the recording player, standing in the record's dimension, can inspect it; either
    // mismatch throws the same "dimension" exception.
    if (!record.owner().equals(player.method_5667())
        || !record.dimension().equals(player.method_51469().method_27983())) {
      throw new PasteException("dimension");
    }
  }

  public boolean done() {
    return stage == 5;
  }

  /** Number of independently undoable blocks; valid only after the inspection finishes. */
  public int selectedBlockCount() {
    return selectedIndices.size();
  }

  /** Original record index behind one selected block; valid only after inspection finishes. */
  public int selectedBlockAt(int index) {
    if (!done()) throw new IllegalStateException("Inspection unfinished");
    return selectedIndices.getInt(index);
  }

  /** Number of blocked block changes and entities. */
  public int conflicts() {
    return blocked.cardinality() + blockedEntities.cardinality();
  }

  public List<class_2338> examples() {
    return List.copyOf(examples);
  }

  /** Translation suffix for the first concrete conflict, or "conflict" without one. */
  public String reason() {
    return firstReason;
  }

  /** New set of selectable block indices, valid only after inspection finishes. */
  public BitSet selectedBlocks() {
    if (!done()) throw new IllegalStateException("Inspection unfinished");
    // The result is all record indices minus undone and blocked ones. For example, with 5 changes,
    // 1 undone and 3 blocked, one index is left.
    BitSet bits = new BitSet();
    bits.set(0, record.changes().size());
    bits.andNot(doneBlocks);
    bits.andNot(blocked);
    return bits;
  }

  /** New set of selectable entity indices, valid only after inspection finishes. */
  public BitSet selectedEntities() {
    if (!done()) throw new IllegalStateException("Inspection unfinished");
    BitSet bits = new BitSet();
    bits.set(0, record.entities().size());
    bits.andNot(doneEntities);
    bits.andNot(blockedEntities);
    return bits;
  }

  public void tick(long deadline, int budget) {
    // Each pass does one unit of work. The loop stops at the step budget, at the nanoTime deadline
    // or once done. stage and index persist, so the next call resumes where this one stopped.
    for (int steps = 0; steps < budget && !done() && System.nanoTime() < deadline; steps++) {
      if (stage == 0) {
        if (index == record.changes().size()) {
          index = 0;
          stage++;
        } else {
          locations.put(record.changes().get(index).pos().method_10063(), index++);
        }
      } else if (stage == 1) {
        if (index == record.changes().size()) {
          index = 0;
          stage++;
        } else {
        int changeIndex = index++;
        if (!doneBlocks.get(changeIndex)) {
          CreativeRecord.Change change = record.changes().get(changeIndex);
          try {
            CreativePaster.requireLoaded(player.method_51469(), change.pos());
            List<class_2338> links = CreateUndoGroups.links(player.method_51469(), change.pos());
            if (!links.isEmpty()) {
              nativeGroups.put(changeIndex, links);
              for (class_2338 link : links) {
                int linked = locations.get(link.method_10063());
                // A link outside the record, or one already undone, cannot be reverted together
                // with this change, so the change itself conflicts.
                if (linked < 0 || doneBlocks.get(linked)) throw new PasteException("conflict");
              }
            }
            if (!SavedBlockData.exact(
                player.method_51469(), change.pos(), change.after(), change.afterData())) {
              throw new PasteException("conflict");
            }
            // Checks that the player may place the reverse of the change.
            CreativePaster.permission(player, inverse(change), true);
          } catch (PasteException ex) {
            // A message ending in ".chunks" means a retry rather than a conflict. index is stepped
            // back so this same change is examined again, and the exception propagates to the
            // caller.
            if (ex.getMessage().endsWith(".chunks")) {
              index--;
              throw ex;
            }
            block(changeIndex);
            // conflicts() equals 1 only right after the very first block, so later failures keep
            // the first reason.
            if (conflicts() == 1)
              firstReason = ex.getMessage().substring("norlavio.paste.".length());
          }
        }
        }
      } else if (stage == 2) {
        if (index == record.entities().size()) {
          index = 0;
          stage++;
        } else {
        int entityIndex = index++;
        if (!doneEntities.get(entityIndex)) {
          try {
            class_1297 entity =
                EntityWorld.existing(
                    player.method_51469(), record.entities().get(entityIndex));
            EntityWorld.permission(player, entity, true);
          } catch (PasteException ex) {
            if (ex.getMessage().endsWith(".chunks")) {
              index--;
              throw ex;
            }
            blockedEntities.set(entityIndex);
            if (conflicts() == 1)
              firstReason = ex.getMessage().substring("norlavio.paste.".length());
            try {
              // If the supports cannot be checked, index rewinds so the entity is tried again.
              // blockedEntities is already set, so setting it again on the retry changes nothing.
              protectEntitySupports(record.entities().get(entityIndex));
            } catch (PasteException unavailable) {
              index--;
              throw unavailable;
            }
          }
        }
        }
      } else if (stage == 4) {
        // Collects unblocked, not-undone indices in ascending order.
        if (index == record.changes().size()) {
          stage = 5;
        } else {
          int changeIndex = index++;
          if (!doneBlocks.get(changeIndex) && !blocked.get(changeIndex)) {
            selectedIndices.add(changeIndex);
          }
        }
      } else if (queue.isEmpty()) {
        stage = 4;
        index = 0;
      } else {
        // Stage 3: each dequeued change gathers its native links and the partners of its before
        // and after states. Listeners may then add more, and every pending mapped position is
        // blocked. block() ignores indices already blocked, so the spreading ends once no new
        // change is reached.
        int changeIndex = queue.dequeueInt();
        CreativeRecord.Change change = record.changes().get(changeIndex);
        GroupEvent event = new GroupEvent(change);
        for (class_2338 link : nativeGroups.getOrDefault(changeIndex, List.of())) event.link(link);
        for (class_2680 state : List.of(change.before(), change.after())) {
          class_2338 other = partner(change.pos(), state);
          if (other != null) event.link(other);
        }
        Events.post(event);
        for (class_2338 linked : event.linked) {
          int linkedIndex = locations.get(linked.method_10063());
          if (linkedIndex >= 0 && !doneBlocks.get(linkedIndex)) block(linkedIndex);
        }
      }
    }
  }

  /** Blocks the changes under the supports of hanging entities linked to a blocked entity. */
  private void protectEntitySupports(CreativeRecord.Spawn spawn) {
    // If no entity with the spawn id is found, there are no supports to protect.
    class_1297 entity = player.method_51469().method_66347(spawn.id());
    if (entity == null) return;
    for (class_1297 connected : EntityGraphs.members(entity)) {
      // Only class_1530 members of the entity's graph have their supports checked.
      if (!(connected instanceof class_1530 hanging)) continue;
      EntityWorld.loaded(player.method_51469(), hanging);
      class_238 support;
      // For class_1533, the box is the block one step against method_5735 from method_59940,
      // shrunk by 1e-07 so its maximum corner stays inside that block. The class_1530 branch below
      // shifts the entity box half a block against the direction's offsets instead. Any other type
      // throws "entity_support", which the caller rethrows after rewinding.
      if (hanging instanceof class_1533) {
        support =
            new class_238(hanging.method_59940().method_10093(hanging.method_5735().method_10153()))
                .method_1011(1e-07);
      } else if (hanging.method_5864() == VersionBridge.PAINTING) {
        class_2350 direction = hanging.method_5735();
        support =
            hanging
                .method_5829()
                .method_989(
                    -0.5 * direction.method_10148(),
                    -0.5 * direction.method_10164(),
                    -0.5 * direction.method_10165())
                .method_1011(1e-07);
      } else {
        throw new PasteException("entity_support");
      }
      // method_10097 walks the block positions from the minimum corner to the maximum corner of
      // the box. Each one that maps to a pending change is blocked.
      for (class_2338 position :
          class_2338.method_10097(
              class_2338.method_49637(
                  support.field_1323, support.field_1322, support.field_1321),
              class_2338.method_49637(
                  support.field_1320, support.field_1325, support.field_1324))) {
        int changeIndex = locations.get(position.method_10063());
        if (changeIndex >= 0 && !doneBlocks.get(changeIndex)) block(changeIndex);
      }
    }
  }

  private void block(int changeIndex) {
    // Already-blocked indices are not queued again, which limits stage 3's queue to one entry per
    // change.
    if (blocked.get(changeIndex)) return;
    blocked.set(changeIndex);
    queue.enqueue(changeIndex);
    // Only the first 64 blocked positions are kept as examples.
    if (examples.size() < 64) examples.add(record.changes().get(changeIndex).pos());
  }

  /** The reverse of a change, with before and after swapped. */
  public static CreativeRecord.Change inverse(CreativeRecord.Change change) {
    // Swaps both the states and their data, so undoing reapplies the before state with its before
    // data.
    return new CreativeRecord.Change(
        change.pos(), change.after(), change.before(), change.afterData(), change.beforeData());
  }

  /**
   * Returns the second position of a two-position state, or null. For class_2244, it is the
   * neighbour toward field_11177 when field_9967 is field_12557, and the opposite neighbour
   * otherwise. For class_2323 and class_2320, it is the position above when field_12533 is
   * field_12607, and the one below otherwise. For class_2281 whose field_10770 is not field_12569,
   * it is the neighbour in method_9758(state).
   */
  private static class_2338 partner(class_2338 pos, class_2680 state) {
    if (state.method_26204() instanceof class_2244) {
      return pos.method_10093(
          state.method_11654((class_2769) class_2244.field_9967) == class_2742.field_12557
              ? (class_2350) state.method_11654((class_2769) class_2244.field_11177)
              : ((class_2350) state.method_11654((class_2769) class_2244.field_11177)).method_10153());
    }
    if (state.method_26204() instanceof class_2323 || state.method_26204() instanceof class_2320) {
      return state.method_11654((class_2769) class_2741.field_12533) == class_2756.field_12607
          ? pos.method_10084()
          : pos.method_10074();
    }
    if (state.method_26204() instanceof class_2281
        && state.method_11654((class_2769) class_2281.field_10770) != class_2745.field_12569) {
      return pos.method_10093(class_2281.method_9758(state));
    }
    return null;
  }
}
