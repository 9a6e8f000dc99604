// Stand-in for Fabric API's StorageView (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;

/** One amount of one resource in a storage. */
public interface StorageView<T> {

    T getResource();

    long getAmount();

    boolean isResourceBlank();

    /** Takes up to {@code maxAmount} of {@code resource}; returns how much was taken. */
    long extract(T resource, long maxAmount, Transaction transaction);

    /** The view this one shows, so that two views of the same slot can be told apart from two slots. */
    default StorageView<T> getUnderlyingView() {
        return this;
    }
}
