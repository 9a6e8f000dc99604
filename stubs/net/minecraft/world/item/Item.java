// Stand-in for Minecraft's Item (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Item {
	private final int maxStackSize;
	private final Item craftingRemainder;
	private final String descriptionPrefix;

	public Item(Properties properties) {
		this.maxStackSize = properties.maxStackSize;
		this.craftingRemainder = properties.craftingRemainder;
		this.descriptionPrefix = properties.descriptionPrefix;
	}

	public int getDefaultMaxStackSize() {
		return maxStackSize;
	}

	/** What crafting leaves behind (an empty bucket for a filled one), or null. */
	public ItemStackTemplate getCraftingRemainder() {
		return craftingRemainder == null ? null : new ItemStackTemplate(
				BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(craftingRemainder)).orElseThrow(), 1);
	}

	public String getDescriptionId() {
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return id == null ? descriptionPrefix + ".unregistered"
				: descriptionPrefix + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	public Component getName() {
		return Component.translatable(getDescriptionId());
	}

	@Override
	public String toString() {
		Identifier id = BuiltInRegistries.ITEM.getKey(this);
		return id == null ? getClass().getSimpleName() : id.toString();
	}

	public static class Properties {
		int maxStackSize = 64;
		Item craftingRemainder;
		String descriptionPrefix = "item";

		public Properties setId(ResourceKey<Item> id) {
			// The id is ignored here, and names are looked up in the registry at each call;
			// Minecraft keeps the id and fails to build an item whose id was never set.
			return this;
		}

		public Properties stacksTo(int size) {
			maxStackSize = size;
			return this;
		}

		public Properties craftRemainder(Item remainder) {
			craftingRemainder = remainder;
			return this;
		}

		/** Names the item like its block ("block.minecraft.stone"). */
		public Properties useBlockDescriptionPrefix() {
			descriptionPrefix = "block";
			return this;
		}
	}
}
