// Stand-in for Fabric API's SlottedStorage (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;

/** A storage made of numbered slots. */
public interface SlottedStorage<T> extends Storage<T> {

    int getSlotCount();

    SingleSlotStorage<T> getSlot(int slot);
}
