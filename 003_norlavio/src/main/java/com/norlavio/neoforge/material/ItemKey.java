/*
 * Identifies a material as an item plus an optional component tag, suitable as a hash map key. An
 * empty or null tag is stored as null, so such keys equal the plain key for the same item. plain
 * caches one shared key per item. The hash is computed once from the item's identity hash and the
 * tag, and equals compares items by identity.
 */
package com.norlavio.neoforge.material;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

public final class ItemKey {
	public static final int MAX_COMPONENT_BYTES = 8192;
	private static final Map<class_1792, ItemKey> PLAIN = new ConcurrentHashMap<>();
	private final class_1792 item;
	private final class_2487 components;
	private final int hash;

	public ItemKey(class_1792 item, class_2487 components) {
		this.item = Objects.requireNonNull(item);
		if (item == class_1802.field_8162) throw new IllegalArgumentException("Invalid material item");
		// The size budget is checked with method_47988 before the tag is stored; anything over
		// 8192 throws "material_data_budget".
		if (components != null && components.method_47988() > MAX_COMPONENT_BYTES)
			throw new IllegalArgumentException("material_data_budget");
		this.components = components == null || components.method_33133() ? null : components.method_10553();
		// The hash is fixed here, so it agrees with equals only while the stored tag is left
		// unchanged. The accessors return method_10553 results rather than the field.
		hash = 31 * System.identityHashCode(item) + Objects.hashCode(this.components);
	}

	public static ItemKey plain(class_1792 item) {
		return PLAIN.computeIfAbsent(item, i -> new ItemKey(i, null));
	}

	/**
	 * A stack whose tag equals that of a fresh stack of the same item reduces to the cached plain
	 * key. Any other tagged stack gets its own key.
	 */
	public static ItemKey of(class_1799 stack, class_7225.class_7874 registries) {
		if (stack.method_7960()) throw new IllegalArgumentException("Empty material stack");
		if (stack.method_7985() && !Objects.equals(stack.method_7969(), new class_1799(stack.method_7909()).method_7969()))
			return new ItemKey(stack.method_7909(), stack.method_7969());
		return plain(stack.method_7909());
	}

	public class_1792 item() {
		return item;
	}

	public class_2960 id() {
		return class_7923.field_41178.method_10221(item);
	}

	public boolean decorated() {
		return components != null;
	}

	public class_2487 components() {
		return components == null ? new class_2487() : components.method_10553();
	}

	/**
	 * Plain keys end in a bare "/", so they sort before decorated keys of the same id.
	 */
	public String sortKey() {
		return id() + "/" + (components == null ? "" : components.toString());
	}

	public class_1799 stack(class_7225.class_7874 registries) {
		if (components == null) return new class_1799(item);
		class_1799 stack = new class_1799(item);
		stack.method_7980(components.method_10553());
		return stack;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemKey key && item == key.item && Objects.equals(components, key.components);
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
