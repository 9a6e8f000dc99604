/*
 * Identifies a material by its item and component patch, ignoring count. Keys without components
 * are cached per item through plain, and of() serializes a one-item copy of a stack, keeping its
 * components compound. Equality uses item identity plus tag equality, with the hash computed once
 * at construction.
 */
package com.norlavio.neoforge.material;

import com.norlavio.neoforge.Port26;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemKey {
    /**
     * Stored components may take at most 8192 bytes, and the read limit is 12288 bytes.
     */
    public static final int MAX_COMPONENT_BYTES = 8 * 1024,
            MAX_COMPONENT_READ_BYTES = MAX_COMPONENT_BYTES + 4 * 1024;
    private static final Map<Item, ItemKey> PLAIN = new ConcurrentHashMap<>();
    private final Item item;
    private final CompoundTag components;
    private final int hash;

    /**
     * Air is rejected, and so is a components tag over 8192 bytes; an empty tag is stored as null,
     * so it equals a plain key for the same item.
     */
    public ItemKey(Item item, CompoundTag components) {
        this.item = Objects.requireNonNull(item);
        if (item == Items.AIR)
            throw new IllegalArgumentException("Invalid material item");
        if (components != null &&
                components.sizeInBytes() > MAX_COMPONENT_BYTES)
            throw new IllegalArgumentException("material_data_budget");
        this.components = components == null || components.isEmpty()
                ? null : components.copy();
        this.hash = 31 * System.identityHashCode(item) +
                Objects.hashCode(this.components);
    }

    public static ItemKey plain(Item item) {
        // computeIfAbsent on a concurrent map gives concurrent callers one shared instance per
        // item.
        return PLAIN.computeIfAbsent(item, value -> new ItemKey(value, null));
    }

    public static ItemKey of(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty material stack");
        // Stacks with no component patch take the cached plain key.
        if (stack.getComponentsPatch().isEmpty()) return plain(stack.getItem());
        // The stack is saved with count 1 so that the key does not depend on stack size.
        var saved = (CompoundTag) Port26.saveItem(
                stack.copyWithCount(1), registries);
        return new ItemKey(stack.getItem(),
                saved.getCompoundOrEmpty("components"));
    }

    public Item item() {
        return item;
    }

    public Identifier id() {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public boolean decorated() {
        return components != null;
    }

    public CompoundTag components() {
        return components == null
                ? new CompoundTag() : components.copy();
    }

    /**
     * The item id, a slash, then the components' text form, or nothing after the slash when there
     * are no components.
     */
    public String sortKey() {
        return id() + "/" + (components == null ? "" : components.toString());
    }

    /**
     * Rebuilds a one-item stack; with components it decodes a saved-item tag, and getOrThrow
     * throws if decoding fails.
     */
    public ItemStack stack(HolderLookup.Provider registries) {
        if (components == null) return new ItemStack(item);
        var node = new CompoundTag();
        node.putString("id", id().toString());
        node.putInt("count", 1);
        node.put("components", components.copy());
        return ItemStack.CODEC.parse(registries.createSerializationContext(
                NbtOps.INSTANCE), node).getOrThrow();
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemKey key &&
                item == key.item &&
                Objects.equals(components, key.components);
    }

    @Override
    public String toString() {
        return sortKey();
    }
}
