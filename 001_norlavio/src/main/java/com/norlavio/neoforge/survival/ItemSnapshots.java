/*
 * Converts an item stack to and from a versioned snapshot tag that stores the amount apart from an
 * item saved at count one, so large amounts survive the round trip. Reading also accepts older
 * item data that has no schema key.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_7225;

public final class ItemSnapshots {
	private ItemSnapshots() {}

	public static class_2487 write(class_1799 stack, class_7225.class_7874 registries) {
		if (stack.method_7960()) throw new IllegalArgumentException("Empty storage snapshot");
		var tag = new class_2487();
		tag.method_10569("SnapshotSchema", 1);
		tag.method_10569("Amount", stack.method_7947());
		// The item is saved as a one-item copy, so a stack of 64 becomes Amount 64 plus an item of
		// count 1.
		tag.method_10566("Item", Port26.saveItem(stack.method_46651(1), registries));
		return tag;
	}

	public static class_1799 read(class_2487 tag, class_7225.class_7874 registries) {
		// A tag without SnapshotSchema is parsed whole as legacy item data and keeps its own
		// count.
		if (!tag.method_10545("SnapshotSchema")) return Port26.parseItem(registries, tag)
			.filter(candidate -> !candidate.method_7960())
			.orElseThrow(() -> new IllegalArgumentException("Invalid legacy item snapshot"));
		// Types 3 and 10 are the NBT int and compound types, and any extra key rejects the
		// snapshot.
		if (!Nbt.has(tag, "SnapshotSchema", 3) || tag.method_68083("SnapshotSchema", 0) != 1
			|| !Nbt.has(tag, "Amount", 3) || tag.method_68083("Amount", 0) <= 0
			|| !Nbt.has(tag, "Item", 10)
			|| !tag.method_10541().equals(Set.of("SnapshotSchema", "Amount", "Item")))
			throw new IllegalArgumentException("Unknown or invalid item snapshot");
		var stack = Port26.parseItem(registries, tag.method_68568("Item"))
			.orElseThrow(() -> new IllegalArgumentException("Invalid item snapshot"));
		// A nested count other than 1 would leave two competing amounts.
		if (stack.method_7947() != 1) throw new IllegalArgumentException("Ambiguous item snapshot count");
		return stack.method_46651(tag.method_68083("Amount", 0));
	}
}
