/*
 * Adapts Fabric transfer item storages to the slot-indexed ItemAccess interface. Storages that
 * expose slots pass through one to one. Other storages get virtual slots, one per item variant
 * seen, whose order KEYS keeps per block entity and side, so indices stay stable across calls and
 * across instances. The identity helpers let callers tell when two accesses or two slots sit on
 * the same underlying views, so contents are not counted twice.
 */
package com.norlavio.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.transfer.v1.item.InventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class Inventories {

  /**
   * Weak keys let an entry go once its block entity is no longer referenced; the inner map holds
   * one Keys per side.
   */
  private static final Map<class_2586, Map<class_2350, Keys>> KEYS = new WeakHashMap<>();

  private Inventories() {}

  /**
   * Compares by reference, so two distinct views that are equal by equals() still count separately
   * in a hash set.
   */
  private static final class Identity {
    private final Object value;
    Identity(Object value) { this.value = value; }
    @Override public boolean equals(Object other) { return other instanceof Identity token && value == token.value; }
    @Override public int hashCode() { return System.identityHashCode(value); }
  }

  /**
   * Two accesses over the same underlying views yield equal sets; a storage with no views falls
   * back to the storage object itself.
   */
  private static Object identity(Storage<ItemVariant> storage) {
    HashSet<Object> views = new HashSet<>();
    for (StorageView<ItemVariant> view : storage) views.add(new Identity(view.getUnderlyingView()));
    return views.isEmpty() ? storage : views;
  }

  /**
   * Virtual slot order: index i is values.get(i); entries are appended or replaced, never removed.
   */
  private static final class Keys { final List<ItemVariant> values = new ArrayList<>(); }

  public static ItemAccess player(class_3222 player) {
    return new Slotted(InventoryStorage.of(player.method_31548(), null));
  }

  public static ItemAccess block(class_3218 level, class_2338 pos, class_2680 state,
                                 class_2586 entity, class_2350 side) {
    Storage<ItemVariant> storage = ItemStorage.SIDED.find(level, pos, state, entity, side);
    if (storage == null) return null;
    if (storage instanceof SlottedStorage<ItemVariant> slotted) return new Slotted(slotted);
    // Shared by every Resources built for this entity and side, so their slot indices agree.
    Keys keys = KEYS.computeIfAbsent(entity, ignored -> new EnumMap<>(class_2350.class))
        .computeIfAbsent(side, ignored -> new Keys());
    return new Resources(storage, keys);
  }

  private record Slotted(SlottedStorage<ItemVariant> storage) implements ItemAccess {
    @Override public int getSlots() { return storage.getSlotCount(); }

    @Override public class_1799 getStackInSlot(int index) {
      SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
      return slot.getResource().toStack((int)Math.min(Integer.MAX_VALUE, slot.getAmount()));
    }

    @Override public Object identity() { return Inventories.identity(storage); }

    @Override public int distinctAmount(int index, Set<Object> counted) {
      SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
      // Counts the slot only the first time its underlying view enters counted; a second access
      // over the same inventory then gets 0 for it.
      return counted.add(new Identity(slot.getUnderlyingView()))
          ? (int)Math.min(Integer.MAX_VALUE, slot.getAmount()) : 0;
    }

    @Override public class_1799 extractItem(int index, int count, boolean simulate) {
      SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
      ItemVariant variant = slot.getResource();
      if (count <= 0 || variant.isBlank()) return class_1799.field_8037;
      // Closing without commit rolls the extraction back, which is how simulate works; the result
      // fits an int because it is at most count.
      try (Transaction transaction = Transaction.openOuter()) {
        long extracted = slot.extract(variant, count, transaction);
        if (!simulate) transaction.commit();
        return variant.toStack(Math.toIntExact(extracted));
      }
    }

    @Override public class_1799 insertItem(int index, class_1799 stack, boolean simulate) {
      if (stack.method_7960()) return class_1799.field_8037;
      try (Transaction transaction = Transaction.openOuter()) {
        long inserted = storage.getSlot(index).insert(ItemVariant.of(stack), stack.method_7947(), transaction);
        if (!simulate) transaction.commit();
        // The remainder carries the uninserted count, e.g. 64 offered and 40 inserted leaves 24.
        return stack.method_46651(stack.method_7947() - Math.toIntExact(inserted));
      }
    }
  }

  // Presents a non-slotted storage as one virtual slot per known resource, plus a trailing empty slot.
  private static final class Resources implements ItemAccess {
    private final Storage<ItemVariant> storage;
    private final Keys keys;

    Resources(Storage<ItemVariant> storage, Keys keys) {
      this.storage = storage;
      this.keys = keys;
      refresh();
    }

    private Map<ItemVariant, Long> contents() {
      HashMap<ItemVariant, Long> amounts = new HashMap<>();
      Set<StorageView<ItemVariant>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
      for (StorageView<ItemVariant> view : storage) {
        // Skips empty views and views whose underlying view was already seen, so a view exposed
        // twice is not doubled; addExact throws on long overflow.
        if (!view.isResourceBlank() && view.getAmount() > 0 && seen.add(view.getUnderlyingView()))
          amounts.merge(view.getResource(), view.getAmount(), Math::addExact);
      }
      return amounts;
    }

    private void refresh() {
      // Appends newly seen variants and never drops any, so an exhausted variant keeps its index
      // and shows as a zero-count stack.
      for (ItemVariant key : contents().keySet()) if (!keys.values.contains(key)) keys.values.add(key);
    }

    @Override public int getSlots() {
      refresh();
      // The trailing slot is always empty and takes new variants; e.g. keys [A, B] give 3 slots,
      // with index 2 empty.
      return keys.values.size() + 1;
    }

    @Override public class_1799 getStackInSlot(int index) {
      // Does not refresh, so indices are those from the last getSlots or insert, and index must
      // lie in 0..size.
      if (index == keys.values.size()) return class_1799.field_8037;
      ItemVariant key = keys.values.get(index);
      return key.toStack((int)Math.min(Integer.MAX_VALUE, contents().getOrDefault(key, 0L)));
    }

    @Override public Object identity() { return Inventories.identity(storage); }

    @Override public int distinctAmount(int index, Set<Object> counted) {
      if (index >= keys.values.size()) return 0;
      ItemVariant key = keys.values.get(index);
      long amount = 0;
      for (StorageView<ItemVariant> view : storage) {
        if (!view.isResourceBlank() && view.getResource().equals(key)
            && counted.add(new Identity(view.getUnderlyingView())))
          amount = Math.addExact(amount, view.getAmount());
      }
      return (int)Math.min(Integer.MAX_VALUE, amount);
    }

    @Override public class_1799 extractItem(int index, int count, boolean simulate) {
      if (index >= keys.values.size() || count <= 0) return class_1799.field_8037;
      ItemVariant key = keys.values.get(index);
      try (Transaction transaction = Transaction.openOuter()) {
        long extracted = storage.extract(key, count, transaction);
        if (!simulate) transaction.commit();
        return key.toStack(Math.toIntExact(extracted));
      }
    }

    @Override public class_1799 insertItem(int index, class_1799 stack, boolean simulate) {
      if (stack.method_7960()) return class_1799.field_8037;
      ItemVariant key = ItemVariant.of(stack);
      int existing = keys.values.indexOf(key);
      // A variant that already has another slot is refused with an unchanged copy, so each variant
      // keeps one index.
      if (existing >= 0 && existing != index) return stack.method_7972();
      // A slot holding a different variant refuses only while it still has contents; an exhausted
      // slot can be taken over.
      if (index < keys.values.size() && !keys.values.get(index).equals(key)
          && !getStackInSlot(index).method_7960()) return stack.method_7972();
      try (Transaction transaction = Transaction.openOuter()) {
        long inserted = storage.insert(key, stack.method_7947(), transaction);
        // Keys change only on a committed insert that moved items, e.g. with B exhausted at index
        // 1, inserting C there makes index 1 C.
        if (!simulate) {
          transaction.commit();
          if (inserted > 0) {
            if (index == keys.values.size()) keys.values.add(key);
            else keys.values.set(index, key);
          }
        }
        return stack.method_46651(stack.method_7947() - Math.toIntExact(inserted));
      }
    }
  }
}
