// Stand-in for Minecraft's BaseContainerBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A block entity with item slots, saved as "Items": a list of item stacks each with its "Slot" byte.
 * Its other saved keys are kept as loaded.
 */
public abstract class BaseContainerBlockEntity extends KeptDataBlockEntity implements Container {
	private final ItemStack[] items;

	protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
		super(type, pos, state);
		items = new ItemStack[size];
		Arrays.fill(items, ItemStack.EMPTY);
	}

	/** Whether the player may open it: a locked container opens only to spectators here (locks are not matched). */
	public boolean canOpen(Player player) {
		return !kept.contains("lock") || player.isSpectator();
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		Arrays.fill(items, ItemStack.EMPTY);
		if (kept.get("Items") instanceof ListTag list) {
			for (Tag entry : list) {
				if (!(entry instanceof CompoundTag item)) continue;
				int slot = item.getByteOr("Slot", (byte) 0) & 255;
				if (slot < items.length) {
					items[slot] = ItemStack.CODEC.parse(NbtOps.INSTANCE, item).result().orElse(ItemStack.EMPTY);
				}
			}
		}
		kept.remove("Items");
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		if (!savesItems()) return;
		ListTag list = new ListTag();
		for (int slot = 0; slot < items.length; slot++) {
			if (items[slot].isEmpty()) continue;
			CompoundTag item = (CompoundTag) ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, items[slot]).getOrThrow();
			item.putByte("Slot", (byte) slot);
			list.add(item);
		}
		output.store("Items", ExtraCodecs.NBT, list);
	}

	/** Whether the slots are saved; a container still waiting for its loot saves the loot table instead. */
	protected boolean savesItems() {
		return true;
	}

	@Override
	public int getContainerSize() {
		return items.length;
	}

	@Override
	public ItemStack getItem(int slot) {
		// A slot out of range gives the empty stack here, unlike Minecraft, which throws.
		return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// The stack is not cut down to the slot's size limit here, unlike Minecraft.
		items[slot] = stack;
		setChanged();
	}
}
