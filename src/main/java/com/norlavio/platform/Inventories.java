/*
 * Adapts Fabric transfer storages to the index-based ItemAccess interface. Player inventories and
 * slotted block storages map one index to one storage slot. Other block storages get Resources,
 * which shows one slot per item variant; the variant order is cached per block entity and side, so
 * an index keeps naming the same variant between accesses. Each change runs in its own outer
 * transaction, committed only when simulate is false. identity and distinctAmount let callers
 * count storage reached through several accesses only once.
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class Inventories {
    /**
     * Holds the variant orders for non-slotted storages, per block entity and side. Weak keys let
     * an entry go once its block entity is no longer referenced.
     */
    private static final Map<BlockEntity, Map<Direction, Keys>> KEYS = new WeakHashMap<>();

    private Inventories() {
    }

    /**
     * Equality and hashing use the wrapped reference and never its own equals, so two distinct but
     * equal views still count separately.
     */
    private static final class Identity {
        private final Object value;

        Identity(Object value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity token && value == token.value;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(value);
        }
    }

    /**
     * Returns the set of underlying views, wrapped by reference, so two accesses over the same
     * views yield equal sets. With no views at all it falls back to the storage object itself.
     */
    private static Object identity(Storage<ItemVariant> storage) {
        HashSet<Object> views = new HashSet<>();
        for (StorageView<ItemVariant> view : storage) {
            views.add(new Identity(
                    view.getUnderlyingView()));
        }
        return views.isEmpty() ? storage : views;
    }

    /**
     * Holds variants in the order they were first seen, and a variant's position is its slot
     * index. Entries are only appended or replaced by insertItem, so a variant that runs out keeps
     * its slot.
     */
    private static final class Keys {
        final List<ItemVariant> values = new ArrayList<>();
    }

    public static ItemAccess player(ServerPlayer player) {
        return new Slotted(InventoryStorage.of(player.getInventory(), null));
    }

    public static ItemAccess block(ServerLevel level, BlockPos pos, BlockState state,
                                   BlockEntity entity, Direction side) {
        Storage<ItemVariant> storage =
                ItemStorage.SIDED.find(level, pos, state, entity, side);
        // Returns null when the block exposes no item storage on that side; callers must handle
        // it.
        if (storage == null) {
            return null;
        }
        if (storage instanceof SlottedStorage<ItemVariant> slotted) {
            return new Slotted(slotted);
        }
        // The same entity and side always get the same Keys, so a new Resources keeps earlier slot
        // indices.
        Keys keys = KEYS.computeIfAbsent(entity, ignored -> new EnumMap<>(Direction.class))
                .computeIfAbsent(side, ignored -> new Keys());
        return new Resources(storage, keys);
    }

    private record Slotted(SlottedStorage<ItemVariant> storage) implements ItemAccess {
        @Override
        public int getSlots() {
            return storage.getSlotCount();
        }

        @Override
        public ItemStack getStackInSlot(int index) {
            SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
            return slot.getResource().toStack(
                    (int) Math.min(Integer.MAX_VALUE, slot.getAmount()));
        }

        @Override
        public Object identity() {
            return Inventories.identity(storage);
        }

        @Override
        public int distinctAmount(int index, Set<Object> counted) {
            SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
            // Returns the slot's amount only when its underlying view is new to counted, and 0
            // after that. For example, a slot reached from two sides counts once.
            return counted.add(new Identity(
                    slot.getUnderlyingView()))
                    ? (int) Math.min(Integer.MAX_VALUE, slot.getAmount()) : 0;
        }

        @Override
        public ItemStack extractItem(int index, int count, boolean simulate) {
            SingleSlotStorage<ItemVariant> slot = storage.getSlot(index);
            ItemVariant variant = slot.getResource();
            // There is nothing to take for a non-positive count or a blank slot, so no transaction
            // is opened.
            if (count <= 0 || variant.isBlank()) {
                return ItemStack.EMPTY;
            }
            // Extracts only the slot's current variant. Closing the transaction without a commit
            // rolls it back, which is how simulate leaves the slot untouched.
            try (Transaction transaction = Transaction.openOuter()) {
                long extracted = slot.extract(variant, count, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return variant.toStack(Math.toIntExact(extracted));
            }
        }

        @Override
        public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            try (Transaction transaction = Transaction.openOuter()) {
                long inserted = storage.getSlot(index)
                        .insert(ItemVariant.of(stack), stack.getCount(), transaction);
                if (!simulate) {
                    transaction.commit();
                }
                // Returns what did not fit: inserting 64 where 40 fit gives a copy with 24.
                return stack.copyWithCount(stack.getCount() - Math.toIntExact(inserted));
            }
        }
    }

    private static final class Resources implements ItemAccess {
        private final Storage<ItemVariant> storage;
        private final Keys keys;

        Resources(Storage<ItemVariant> storage, Keys keys) {
            this.storage = storage;
            this.keys = keys;
            // Fills keys from the current contents at once, so indices exist before the first
            // call.
            refresh();
        }

        /**
         * Sums amounts per variant and skips blank or empty views, plus any underlying view
         * already seen, so one slot reached twice is not doubled. A long overflow throws.
         */
        private Map<ItemVariant, Long> contents() {
            HashMap<ItemVariant, Long> amounts = new HashMap<>();
            Set<StorageView<ItemVariant>> seen = Collections.newSetFromMap(
                    new IdentityHashMap<>());
            for (StorageView<ItemVariant> view : storage) {
                if (!view.isResourceBlank() && view.getAmount() > 0 && seen.add(view.getUnderlyingView())) {
                    amounts.merge(view.getResource(), view.getAmount(), Math::addExact);
                }
            }
            return amounts;
        }

        private void refresh() {
            // Appends only variants not yet known, so a refresh never shifts existing indices.
            for (ItemVariant key : contents().keySet()) {
                if (!keys.values.contains(key)) {
                    keys.values.add(key);
                }
            }
        }

        @Override
        public int getSlots() {
            // Refreshing first makes variants added to the storage since the last call appear.
            refresh();
            // One slot per known item kind, plus an empty slot for inserting a new kind.
            return keys.values.size() + 1;
        }

        @Override
        public ItemStack getStackInSlot(int index) {
            // The trailing slot always reads empty, and an index past it makes the list lookup
            // throw.
            if (index == keys.values.size()) {
                return ItemStack.EMPTY;
            }
            ItemVariant key = keys.values.get(index);
            // A known variant that is no longer present reads as an empty stack, since its amount
            // is 0.
            return key.toStack((int) Math.min(
                    Integer.MAX_VALUE, contents().getOrDefault(key, 0L)));
        }

        @Override
        public Object identity() {
            return Inventories.identity(storage);
        }

        @Override
        public int distinctAmount(int index, Set<Object> counted) {
            // Adds up every view holding this variant whose underlying view is new to counted.
            // Views already counted through another access add nothing.
            if (index >= keys.values.size()) {
                return 0;
            }
            ItemVariant key = keys.values.get(index);
            long amount = 0;
            for (StorageView<ItemVariant> view : storage) {
                if (!view.isResourceBlank() && view.getResource().equals(key)
                        && counted.add(new Identity(
                                view.getUnderlyingView()))) {
                    amount = Math.addExact(amount, view.getAmount());
                }
            }
            return (int) Math.min(Integer.MAX_VALUE, amount);
        }

        @Override
        public ItemStack extractItem(int index, int count, boolean simulate) {
            // The trailing empty slot, and any index above it, has nothing to extract.
            if (index >= keys.values.size() || count <= 0) {
                return ItemStack.EMPTY;
            }
            ItemVariant key = keys.values.get(index);
            try (Transaction transaction = Transaction.openOuter()) {
                // Extraction takes the variant from the whole storage, not from one view.
                long extracted = storage.extract(key, count, transaction);
                if (!simulate) {
                    transaction.commit();
                }
                return key.toStack(Math.toIntExact(extracted));
            }
        }

        @Override
        public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            ItemVariant key = ItemVariant.of(stack);
            // A variant already shown at another index must go there. With keys [A, B], inserting
            // A at index 1 hands the whole stack back.
            int existing = keys.values.indexOf(key);
            if (existing >= 0 && existing != index) {
                return stack.copy();
            }
            // A slot showing a different variant that still has items refuses the stack. If that
            // variant has run out, the new variant can take the slot over.
            if (index < keys.values.size() && !keys.values.get(index).equals(key)
                    && !getStackInSlot(index).isEmpty()) {
                return stack.copy();
            }
            try (Transaction transaction = Transaction.openOuter()) {
                // Inserts the variant into the whole storage; the index only decides which key
                // records it.
                long inserted = storage.insert(key, stack.getCount(), transaction);
                if (!simulate) {
                    transaction.commit();
                    // Keys change only on a real commit that moved items, so a simulated or empty
                    // insert never claims a slot. Inserting at the trailing slot appends the new
                    // variant.
                    if (inserted > 0) {
                        if (index == keys.values.size()) {
                            keys.values.add(key);
                        } else {
                            keys.values.set(index, key);
                        }
                    }
                }
                return stack.copyWithCount(stack.getCount() - Math.toIntExact(inserted));
            }
        }
    }
}
