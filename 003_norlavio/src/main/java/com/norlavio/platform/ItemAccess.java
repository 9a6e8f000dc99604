/*
 * Item view addressed by slot index, implemented in Inventories; simulate=true asks for the result
 * without changing contents.
 */
package com.norlavio.platform;

import java.util.Set;

import net.minecraft.class_1799;

public interface ItemAccess {

  int getSlots();

  class_1799 getStackInSlot(int index);

  class_1799 extractItem(int index, int count, boolean simulate);

  class_1799 insertItem(int index, class_1799 stack, boolean simulate);

  Object identity();

  /**
   * The default ignores counted and returns the slot's stack count.
   */
  default int distinctAmount(int slot, Set<Object> counted) {
    return getStackInSlot(slot).method_7947();
  }
}
