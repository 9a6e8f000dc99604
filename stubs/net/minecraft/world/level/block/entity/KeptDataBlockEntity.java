// Stand-in for the saved data of Minecraft's block entities (the game cannot be had here).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A vanilla block entity whose own fields are not modelled: it keeps the keys it was loaded with
 * (all but the id, position and components) and saves them back unchanged.
 */
abstract class KeptDataBlockEntity extends BlockEntity {
	private static final Set<String> METADATA = Set.of("id", "x", "y", "z", "components");
	private static final MapCodec<CompoundTag> ALL_KEYS = new MapCodec<>() {
		@Override
		public <T> Stream<T> keys(DynamicOps<T> ops) {
			return Stream.empty();
		}

		@Override
		public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, MapLike<T> input) {
			CompoundTag out = new CompoundTag();
			input.entries().forEach(entry -> ops.getStringValue(entry.getFirst()).result()
					.ifPresent(key -> out.put(key, ops.convertTo(NbtOps.INSTANCE, entry.getSecond()))));
			return DataResult.success(out);
		}

		@Override
		public <T> RecordBuilder<T> encode(CompoundTag input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
			for (String key : input.keySet()) prefix.add(key, NbtOps.INSTANCE.convertTo(ops, input.get(key)));
			return prefix;
		}
	};

	protected CompoundTag kept = new CompoundTag();

	KeptDataBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		kept = input.read(ALL_KEYS).orElseGet(CompoundTag::new);
		METADATA.forEach(kept::remove);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.store(ALL_KEYS, kept);
	}
}
