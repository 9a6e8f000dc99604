// Stand-in for Fabric API's ItemVariant (Fabric API cannot be had here).
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.ItemStack;

/** An item with its components, without a count. Blank is no item. */
public final class ItemVariant {

    private static final ItemVariant BLANK = new ItemVariant(ItemStack.EMPTY);

    /** One item of the variant. */
    private final ItemStack stack;

    private ItemVariant(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemVariant of(ItemStack stack) {
        return stack.isEmpty() ? BLANK : new ItemVariant(stack.copyWithCount(1));
    }

    public boolean isBlank() {
        return stack.isEmpty();
    }

    public ItemStack toStack(int count) {
        return isBlank() || count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    /** True if {@code other} is the same item with the same components. */
    public boolean matches(ItemStack other) {
        return isBlank() ? other.isEmpty() : !other.isEmpty() && ItemStack.isSameItemSameComponents(stack, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemVariant variant && (this == variant || matches(variant.stack));
    }

    @Override
    public int hashCode() {
        return isBlank() ? 0 : stack.getItem().hashCode();
    }
}
