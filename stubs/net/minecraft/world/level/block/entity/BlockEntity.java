// Stand-in for Minecraft's BlockEntity (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data held at one block position beside the block state; saved with its type id. */
public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	private BlockState blockState;
	protected Level level;
	private boolean removed;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = state;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public BlockPos getBlockPos() {
		return worldPosition;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	public void setBlockState(BlockState state) {
		blockState = state;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean isValidBlockState(BlockState state) {
		return type.isValid(state);
	}

	protected void loadAdditional(ValueInput input) {
	}

	protected void saveAdditional(ValueOutput output) {
	}

	public final void loadWithComponents(ValueInput input) {
		// Data components are not read here, unlike Minecraft.
		loadAdditional(input);
	}

	/** Writes the saved data with the type id, without the position. */
	public final void saveWithId(ValueOutput output) {
		// Data components are not written here, unlike Minecraft.
		saveAdditional(output);
		output.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).toString());
	}

	/** The saved data with the type id, without the position. */
	public final CompoundTag saveWithId(HolderLookup.Provider registries) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
		saveWithId(output);
		return output.buildResult();
	}

	/** What a client is sent about this entity; nothing unless the entity says otherwise. */
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	/** Tells comparators beside the block that the data changed. */
	public void setChanged() {
		// Unlike Minecraft, this does not mark the chunk as needing a save.
		if (level != null && !blockState.isAir()) level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved() {
		removed = true;
	}

	public void clearRemoved() {
		removed = false;
	}

	/** Called before the block at pos is replaced, while the entity is still in the level. */
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
	}
}
