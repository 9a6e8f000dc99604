/*
 * Holds an imported schematic as one value: bounds, cells, entity compounds, data version, the
 * source tag and manually listed blocks. The compact constructor stores copies, and the entities,
 * source and cell data accessors return fresh copies, so stored tags are never handed out. The
 * shorter constructors default manualBlocks to an empty list and source to an empty compound.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record SchematicData(
	GridBounds bounds,
	List<Cell> cells,
	List<CompoundTag> entities,
	int dataVersion,
	CompoundTag source,
	List<ManualBlock> manualBlocks
) {
	public record ManualBlock(Identifier type, BlockPos pos, int count) {
		public ManualBlock {
			pos = pos.immutable();
			if (count < 1) throw new IllegalArgumentException("Manual count");
		}
	}

	public SchematicData(
		GridBounds bounds,
		List<Cell> cells,
		List<CompoundTag> entities,
		int dataVersion,
		CompoundTag source
	) {
		this(bounds, cells, entities, dataVersion, source, List.of());
	}

	public SchematicData(GridBounds bounds, List<Cell> cells, List<CompoundTag> entities, int dataVersion) {
		this(bounds, cells, entities, dataVersion, new CompoundTag());
	}

	public SchematicData {
		// Other code casts cells to SectionCells, which relies on this conversion.
		cells = SectionCells.copyOf(cells);
		// Each entity is passed to RawDataBounds.wrapper before any copy is made; the return value
		// is discarded.
		for (CompoundTag entity : entities) RawDataBounds.wrapper(entity);
		entities = entities.stream().map(CompoundTag::copy).toList();
		source = source.copy();
		manualBlocks = List.copyOf(manualBlocks);
	}

	/** Returns copies so callers cannot mutate the stored entity data. */
	@Override
	public List<CompoundTag> entities() {
		return new AbstractList<>() {
			@Override
			public int size() {
				return SchematicData.this.entities.size();
			}

			@Override
			public CompoundTag get(int index) {
				return SchematicData.this.entities.get(index).copy();
			}
		};
	}

	@Override
	public CompoundTag source() {
		return source.copy();
	}

	/** Rough estimate of the memory this schematic occupies in a cache. */
	public long cacheBytes() {
		// Weighted sum, e.g. a 1000-byte source, 2 sections, one 50-byte entity and 1 manual block
		// give 4000 + 131072 + 200 + 256 = 135528.
		return 4L * source.sizeInBytes()
			+ ((SectionCells) cells).sections().size() * 65_536L
			+ entities.stream().mapToLong(n -> 4L * n.sizeInBytes()).sum()
			+ manualBlocks.size() * 256L;
	}

	public int entityCount() {
		return entities.size();
	}

	public static boolean empty(BlockState state) {
		return state.is(Blocks.AIR) || state.is(Blocks.CAVE_AIR) || state.is(Blocks.VOID_AIR);
	}

	public record Cell(BlockPos position, BlockState state, CompoundTag data) {
		public Cell {
			RawDataBounds.block(data);
			position = position.immutable();
			// Null or empty data is stored as null, so hasSavedData can tell them apart while
			// data() still returns an empty compound.
			data = data == null || data.isEmpty() ? null : data.copy();
		}

		@Override
		public CompoundTag data() {
			return data == null ? new CompoundTag() : data.copy();
		}

		public boolean hasSavedData() {
			return data != null;
		}
	}
}
