// Stand-in for Minecraft's ItemStack (the game cannot be had here).
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;

/**
 * A count of one item, with the item's data components kept as their saved form: a compound of
 * component id to value ("minecraft:custom_name" ...), the part of the stack that differs from the item.
 */
public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(null, 0, new CompoundTag());

	/** Saved as {id, count, components}; the count is 1 to 99 and "components" is left out when there are none. */
	public static final Codec<ItemStack> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
			if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty ItemStack");
			CompoundTag tag = new CompoundTag();
			tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
			tag.putInt("count", stack.count);
			if (!stack.components.isEmpty()) tag.put("components", stack.components.copy());
			return DataResult.success(NbtOps.INSTANCE.convertTo(ops, tag));
		}

		@Override
		public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
			if (!(ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag)) {
				return DataResult.error(() -> "Not an item stack: " + input);
			}
			Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
			Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
			if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown or empty item: " + tag.get("id"));
			int count = tag.getIntOr("count", 1);
			if (count < 1 || count > 99) return DataResult.error(() -> "Item count out of range: " + count);
			// Only the shape is checked: component ids and values are kept as raw tags, unlike
			// Minecraft, which decodes each one and rejects an unknown component.
			if (tag.contains("components") && !(tag.get("components") instanceof CompoundTag)) {
				return DataResult.error(() -> "Item components are not a compound: " + tag.get("components"));
			}
			return DataResult.success(Pair.of(new ItemStack(item, count, tag.getCompoundOrEmpty("components").copy()),
					ops.empty()));
		}
	};

	private final Item item;
	private int count;
	private final CompoundTag components;

	public ItemStack(Item item) {
		this(item, 1);
	}

	public ItemStack(Item item, int count) {
		this(item, count, new CompoundTag());
	}

	private ItemStack(Item item, int count, CompoundTag components) {
		this.item = item;
		this.count = count;
		this.components = components;
	}

	public boolean isEmpty() {
		return item == null || item == Items.AIR || count <= 0;
	}

	public Item getItem() {
		return isEmpty() ? Items.AIR : item;
	}

	public int getCount() {
		return isEmpty() ? 0 : count;
	}

	/** The item's stack size, unless the stack's "minecraft:max_stack_size" component says otherwise. */
	public int getMaxStackSize() {
		return components.getIntOr("minecraft:max_stack_size", getItem().getDefaultMaxStackSize());
	}

	public void shrink(int amount) {
		count -= amount;
	}

	public ItemStack copy() {
		return copyWithCount(getCount());
	}

	public ItemStack copyWithCount(int count) {
		return isEmpty() || count <= 0 ? EMPTY : new ItemStack(item, count, components.copy());
	}

	public boolean has(DataComponentType<?> type) {
		// Only the stack's own components count here, unlike Minecraft, where a stack also has the
		// components its item gives by default.
		return components.contains(type.toString());
	}

	/** The saved components of this stack (a copy). */
	public CompoundTag getComponentsPatch() {
		return components.copy();
	}

	public Component getHoverName() {
		// Without a custom name this falls straight to the item's name, unlike Minecraft, which
		// first tries the "minecraft:item_name" component.
		Tag name = components.get("minecraft:custom_name");
		return name == null ? getItem().getName() : ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, name).result()
				.orElseGet(() -> getItem().getName());
	}

	public static boolean isSameItem(ItemStack a, ItemStack b) {
		return a.getItem() == b.getItem();
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components));
	}

	public static boolean matches(ItemStack a, ItemStack b) {
		return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
	}

	@Override
	public String toString() {
		return getCount() + " " + getItem();
	}
}
