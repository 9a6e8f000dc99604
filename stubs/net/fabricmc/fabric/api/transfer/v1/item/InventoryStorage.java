// Stand-in for Fabric API's InventoryStorage (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * The slots of a container as an item storage. One storage, with the same slot objects, per
 * container, so that views reached twice are the same views.
 */
public final class InventoryStorage implements SlottedStorage<ItemVariant> {

    private static final Map<Container, InventoryStorage> STORAGES = new WeakHashMap<>();

    private final Container container;
    private final List<Slot> slots = new ArrayList<>();

    private InventoryStorage(Container container) {
        this.container = container;
    }

    /** Every slot of {@code container}; {@code side} does not narrow a plain container. */
    public static synchronized InventoryStorage of(Container container, Direction side) {
        // The side is ignored here for every container. In Fabric API, a WorldlyContainer seen
        // from a side offers only the slots open to that side.
        return STORAGES.computeIfAbsent(container, InventoryStorage::new);
    }

    @Override
    public int getSlotCount() {
        return container.getContainerSize();
    }

    @Override
    public synchronized SingleSlotStorage<ItemVariant> getSlot(int slot) {
        // This stub does not check the index against the container's size; it creates slots on
        // demand for any index. Fabric API has a fixed set of slot wrappers sized to the
        // container.
        while (slots.size() <= slot) {
            slots.add(new Slot(slots.size()));
        }
        return slots.get(slot);
    }

    @Override
    public long insert(ItemVariant resource, long maxAmount, Transaction transaction) {
        long inserted = 0;
        for (int i = 0; i < getSlotCount() && inserted < maxAmount; i++) {
            inserted += getSlot(i).insert(resource, maxAmount - inserted, transaction);
        }
        return inserted;
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, Transaction transaction) {
        long extracted = 0;
        for (int i = 0; i < getSlotCount() && extracted < maxAmount; i++) {
            extracted += getSlot(i).extract(resource, maxAmount - extracted, transaction);
        }
        return extracted;
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        List<StorageView<ItemVariant>> views = new ArrayList<>();
        for (int i = 0; i < getSlotCount(); i++) {
            views.add(getSlot(i));
        }
        return Collections.unmodifiableList(views).iterator();
    }

    /** One slot; a change is undone when its transaction closes uncommitted. */
    private final class Slot implements SingleSlotStorage<ItemVariant> {
        private final int index;

        /** The transaction whose undo this slot has already registered. */
        private Transaction saved;

        Slot(int index) {
            this.index = index;
        }

        private ItemStack stack() {
            return container.getItem(index);
        }

        @Override
        public ItemVariant getResource() {
            return ItemVariant.of(stack());
        }

        @Override
        public long getAmount() {
            return stack().getCount();
        }

        @Override
        public boolean isResourceBlank() {
            return stack().isEmpty();
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, Transaction transaction) {
            ItemStack current = stack();
            if (resource.isBlank() || maxAmount <= 0 || !current.isEmpty() && !resource.matches(current)) {
                return 0;
            }
            // This stub caps a slot only by the item's own stack size and never asks the
            // container's canPlaceItem. Fabric API also caps by the container's getMaxStackSize
            // and refuses items that canPlaceItem rejects.
            int limit = resource.toStack(1).getMaxStackSize();
            int inserted = (int) Math.min(maxAmount, limit - current.getCount());
            if (inserted <= 0) {
                return 0;
            }
            change(resource.toStack(current.getCount() + inserted), transaction);
            return inserted;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, Transaction transaction) {
            ItemStack current = stack();
            if (resource.isBlank() || maxAmount <= 0 || !resource.matches(current)) {
                return 0;
            }
            int extracted = (int) Math.min(maxAmount, current.getCount());
            change(current.copyWithCount(current.getCount() - extracted), transaction);
            return extracted;
        }

        private void change(ItemStack next, Transaction transaction) {
            if (saved != transaction) {
                saved = transaction;
                ItemStack before = stack().copy();
                transaction.addCloseCallback(committed -> {
                    saved = null;
                    if (committed) {
                        container.setChanged();
                    } else {
                        container.setItem(index, before);
                    }
                });
            }
            container.setItem(index, next);
        }
    }
}
