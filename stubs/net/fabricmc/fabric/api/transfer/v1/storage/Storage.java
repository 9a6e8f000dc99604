// Stand-in for Fabric API's Storage (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;

/** Something that holds resources, seen through its views. */
public interface Storage<T> extends Iterable<StorageView<T>> {

    /** Puts in up to {@code maxAmount} of {@code resource}; returns how much went in. */
    long insert(T resource, long maxAmount, Transaction transaction);

    /** Takes up to {@code maxAmount} of {@code resource}; returns how much was taken. */
    long extract(T resource, long maxAmount, Transaction transaction);
}
