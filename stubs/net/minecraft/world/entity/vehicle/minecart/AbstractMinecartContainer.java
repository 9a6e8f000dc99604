// Stand-in for Minecraft's AbstractMinecartContainer (the game cannot be had here).
package net.minecraft.world.entity.vehicle.minecart;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A minecart with item slots, saved as "Items" (each stack with its "Slot") and an optional "LootTable". */
public abstract class AbstractMinecartContainer extends AbstractMinecart implements ContainerEntity {
    /** Loot tables are not held here, so their keys name no value type. */
    private static final ResourceKey<Registry<Object>> LOOT_TABLE = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));

    private final ItemStack[] items;
    private ResourceKey<?> lootTable;

    protected AbstractMinecartContainer(EntityType<?> type, Level level, int size) {
        super(type, level);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public void setContainerLootTable(ResourceKey<?> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public List<ItemStack> getItemStacks() {
        return new AbstractList<>() {
            @Override
            public ItemStack get(int index) {
                return items[index];
            }

            @Override
            public ItemStack set(int index, ItemStack stack) {
                ItemStack old = items[index];
                items[index] = stack;
                return old;
            }

            @Override
            public int size() {
                return items.length;
            }

            @Override
            public void clear() {
                Arrays.fill(items, ItemStack.EMPTY);
            }
        };
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (lootTable != null) {
            // Only the table's id is written: this stub keeps no loot table seed, unlike
            // Minecraft, which also writes "LootTableSeed" when the seed is not zero.
            output.putString("LootTable", lootTable.identifier().toString());
            return;
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].isEmpty()) continue;
            Tag stack = ItemStack.CODEC.encodeStart(registryAccess().createSerializationContext(NbtOps.INSTANCE), items[slot]).getOrThrow();
            if (stack instanceof CompoundTag compound) {
                compound.put("Slot", ByteTag.valueOf((byte) slot));
                list.add(compound);
            }
        }
        putTag(output, "Items", list);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        Arrays.fill(items, ItemStack.EMPTY);
        String table = input.getStringOr("LootTable", "");
        lootTable = table.isEmpty() ? null : ResourceKey.create(LOOT_TABLE, Identifier.parse(table));
        // Items are read even when a loot table was read, unlike Minecraft, which loads the items
        // only when there is no "LootTable".
        readTag(input, "Items").ifPresent(tag -> {
            for (Tag entry : (ListTag) tag) {
                if (!(entry instanceof CompoundTag compound)) continue;
                int slot = compound.getByteOr("Slot", (byte) 0) & 255;
                if (slot >= items.length) continue;
                ItemStack.CODEC.parse(registryAccess().createSerializationContext(NbtOps.INSTANCE), compound)
                        .result().ifPresent(stack -> items[slot] = stack);
            }
        });
    }
}
