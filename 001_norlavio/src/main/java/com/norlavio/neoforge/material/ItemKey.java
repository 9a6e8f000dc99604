/*
 * Identifies a material by its item and its component changes, so stacks that differ only in size
 * map to the same key. Plain items are cached per item in a concurrent map; decorated keys store a
 * private copy of the saved "components" compound. stack rebuilds a one-item stack from a key
 * through the item codec. Equality compares the item by reference and the components by value, and
 * the cached hash follows the same rule.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.Port26;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2960;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/** Item identity: item plus its declared data component changes. */
public final class ItemKey {
	/** Size limits for saved item component data. */
	public static final int MAX_COMPONENT_BYTES = 8 * 1024, MAX_COMPONENT_READ_BYTES = 12 * 1024;
	/**
	 * Shared cache of component-free keys; ConcurrentHashMap makes computeIfAbsent usable from
	 * several threads.
	 */
	private static final Map<class_1792, ItemKey> PLAIN = new ConcurrentHashMap<>();
	private final class_1792 item; private final class_2487 components; private final int hash;

	public ItemKey(class_1792 item, class_2487 components) {
		this.item = Objects.requireNonNull(item); if (item == class_1802.field_8162) throw new IllegalArgumentException("Invalid material item");
		if (components != null && components.method_47988() > MAX_COMPONENT_BYTES) throw new IllegalArgumentException("material_data_budget");
		// An empty compound is stored as null, so a key built with empty components equals a plain
		// key for the same item.
		this.components = components == null || components.method_33133() ? null : components.method_10553();
		// The hash uses the item's identity hash because equals compares items with ==.
		hash = 31 * System.identityHashCode(item) + Objects.hashCode(this.components); }
	public static ItemKey plain(class_1792 item) { return PLAIN.computeIfAbsent(item, i -> new ItemKey(i, null)); }
	public static ItemKey of(class_1799 stack, class_7225.class_7874 registries) {
		if (stack.method_7960()) throw new IllegalArgumentException("Empty material stack");
		// Use one canonical one-unit shape so every stack size shares the same identity.
		if (stack.method_57380().method_57848()) return plain(stack.method_7909());
		// Saving a one-unit copy means the count is not part of the saved data kept in the key.
		class_2487 saved = (class_2487) Port26.saveItem(stack.method_46651(1), registries);
		return new ItemKey(stack.method_7909(), saved.method_68568("components")); }
	public class_1792 item() { return item; }
	public class_2960 id() { return class_7923.field_41178.method_10221(item); }
	public boolean decorated() { return components != null; }
	public class_2487 components() { return components == null ? new class_2487() : components.method_10553(); }
	/** Key used for display and ordering. */
	public String sortKey() { return id() + "/" + (components == null ? "" : components.toString()); }
	public class_1799 stack(class_7225.class_7874 registries) {
		if (components == null) return new class_1799(item); class_2487 n = new class_2487(); n.method_10582("id", id().toString()); n.method_10569("count", 1); n.method_10566("components", components.method_10553());
		// getOrThrow throws when the registries cannot parse the stored components back into a
		// stack.
		return class_1799.field_24671.parse(registries.method_57093(class_2509.field_11560), n).getOrThrow(); }
	@Override public int hashCode() { return hash; }
	@Override public boolean equals(Object other) { return other instanceof ItemKey key && item == key.item && Objects.equals(components, key.components); }
	@Override public String toString() { return sortKey(); }
}
