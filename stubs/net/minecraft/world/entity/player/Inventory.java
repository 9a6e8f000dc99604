// Stand-in for Minecraft's Inventory (the game cannot be had here).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: slots 0 to 35 (0 to 8 the hotbar, one of them selected), 36 to 39 the armor
 * from feet to head, 40 the off hand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SIZE = 41;

    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory(Player player) {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    /**
     * Puts a stack into the main slots: first onto stacks of the same item, then into empty slots.
     * What fits is taken from {@code stack}; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        // Merges in slot order only; the game tries the selected slot and then the off hand first.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack held = items[slot];
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
            if (moved <= 0) continue;
            items[slot] = held.copyWithCount(held.getCount() + moved);
            stack.shrink(moved);
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (!items[slot].isEmpty()) continue;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items[slot] = stack.copyWithCount(moved);
            stack.shrink(moved);
        }
        return stack.isEmpty();
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** Nothing watches the inventory here. */
    @Override
    public void setChanged() {
    }
}
