/*
 * Converts item stacks to and from NBT, storing the count as an int next to a copy of the item
 * with count one. read parses a tag without the schema key as a whole saved stack. Otherwise it
 * requires exactly the three keys, with the right types, schema 1 and a positive amount.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** Item snapshots that store the count separately from a single-item stack. */
public final class ItemSnapshots {
    private static final int SCHEMA = 1;

    private ItemSnapshots() {}

    public static CompoundTag write(ItemStack stack, HolderLookup.Provider registries) {
        // Empty stacks are rejected here, and read likewise refuses amounts of zero or less.
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty storage snapshot");
        CompoundTag tag = new CompoundTag();
        tag.putInt("SnapshotSchema", SCHEMA);
        tag.putInt("Amount", stack.getCount());
        tag.put("Item", Port26.saveItem(stack.copyWithCount(1), registries));
        return tag;
    }

    public static ItemStack read(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag without the schema key is read as a plain saved stack and must not be empty.
        if (!tag.contains("SnapshotSchema")) return Port26.parseItem(registries, tag)
                .filter(candidate -> !candidate.isEmpty())
                .orElseThrow(() -> new IllegalArgumentException("Invalid legacy item snapshot"));
        // Any extra key, wrong type, other schema or non-positive amount is refused.
        if (!Nbt.has(tag, "SnapshotSchema", Tag.TAG_INT) || tag.getIntOr("SnapshotSchema", 0) != SCHEMA
                || !Nbt.has(tag, "Amount", Tag.TAG_INT) || tag.getIntOr("Amount", 0) <= 0
                || !Nbt.has(tag, "Item", Tag.TAG_COMPOUND) || !tag.keySet().equals(Set.of("SnapshotSchema", "Amount", "Item")))
            throw new IllegalArgumentException("Unknown or invalid item snapshot");
        ItemStack one = Port26.parseItem(registries, tag.getCompoundOrEmpty("Item")).orElseThrow(() -> new IllegalArgumentException("Invalid item snapshot"));
        // The item must parse with a count of exactly one, so the stored Amount is the only count.
        if (one.getCount() != 1) throw new IllegalArgumentException("Ambiguous item snapshot count");
        return one.copyWithCount(tag.getIntOr("Amount", 0));
    }
}
