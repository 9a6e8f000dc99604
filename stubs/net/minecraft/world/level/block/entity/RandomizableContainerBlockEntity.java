// Stand-in for Minecraft's RandomizableContainerBlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A container that may still wait for its loot: then it saves its "LootTable" (and "LootTableSeed")
 * instead of its slots. Loot is not rolled here; the table stays until the container is cleared.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
	protected Identifier lootTable;
	protected long lootTableSeed;

	protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
		super(type, pos, state, size);
	}

	public Identifier getLootTable() {
		return lootTable;
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		lootTable = kept.contains("LootTable") ? Identifier.tryParse(kept.getStringOr("LootTable", "")) : null;
		lootTableSeed = kept.getLongOr("LootTableSeed", 0L);
		kept.remove("LootTable");
		kept.remove("LootTableSeed");
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		if (lootTable == null) return;
		output.putString("LootTable", lootTable.toString());
		if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
	}

	@Override
	protected boolean savesItems() {
		return lootTable == null;
	}
}
