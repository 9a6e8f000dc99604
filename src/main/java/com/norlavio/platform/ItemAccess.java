package com.norlavio.platform;

import java.util.Set;

import net.minecraft.world.item.ItemStack;

/** The common surface of a loader's item handler. */
public interface ItemAccess {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** With {@code simulate} set, reports the result without moving anything. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /** @return the non-inserted remainder. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Identity of the underlying handler, for counting distinct inventories. */
    Object identity();

    /** Amount in {@code slot} not already counted. The default returns the stack's count. */
    default int distinctAmount(int slot, Set<Object> counted) {
        // The default ignores counted, so an inventory reached twice is counted twice unless an
        // implementation overrides this using identity().
        return getStackInSlot(slot).getCount();
    }
}
