package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;

import java.util.AbstractList;
import java.util.List;

/** Immutable schematic payload plus helpers that must not copy cell storage. */
public record SchematicData(
		GridBounds bounds,
		List<Cell> cells,
		List<net.minecraft.class_2487> entities,
		int dataVersion,
		net.minecraft.class_2487 source,
		List<ManualBlock> manualBlocks) {

	/** A block type that is counted separately, with one representative position. */
	public record ManualBlock(net.minecraft.class_2960 type, net.minecraft.class_2338 pos, int count) {
		public ManualBlock {
			pos = pos.method_10062();
			if (count < 1) throw new IllegalArgumentException("Manual count");
		}
	}

	/**
	 * Uses an empty source tag and no manual blocks.
	 */
	public SchematicData(GridBounds bounds, List<Cell> cells,
			List<net.minecraft.class_2487> entities, int dataVersion) {
		this(bounds, cells, entities, dataVersion, new net.minecraft.class_2487(), List.of());
	}

	public SchematicData(GridBounds bounds, List<Cell> cells,
			List<net.minecraft.class_2487> entities, int dataVersion,
			net.minecraft.class_2487 source) {
		this(bounds, cells, entities, dataVersion, source, List.of());
	}

	public SchematicData {
		// Cells are always stored as SectionCells, which cacheBytes and SchematicBlockView cast
		// to.
		cells = SectionCells.copyOf(cells);
		// Every entity is checked before any is copied, so one bad entity rejects the whole
		// payload.
		for (net.minecraft.class_2487 entity : entities) RawDataBounds.wrapper(entity);
		entities = entities.stream().map(net.minecraft.class_2487::method_10553).toList();
		source = source.method_10553();
		manualBlocks = List.copyOf(manualBlocks);
	}

	/** Returns a read-only view so large entity payloads are not duplicated as a group. */
	public List<net.minecraft.class_2487> entities() {
		// Each get returns its own copy. Writes are unsupported, because AbstractList throws on
		// add and set.
		return new AbstractList<>() {
			@Override public int size() { return entities.size(); }
			@Override public net.minecraft.class_2487 get(int index) {
				return entities.get(index).method_10553();
			}
		};
	}

	/** Returns a detached copy of the source tag. */
	public net.minecraft.class_2487 source() {
		return source.method_10553();
	}

	/** Rough cache size estimate from the stored tag sizes and section count. */
	public long cacheBytes() {
		// Example: a source size of 1,000, two sections, no entities and no manual blocks gives
		// 4,000 + 131,072 = 135,072.
		return 4L * source.method_47988()
				+ SectionCells.class.cast(cells).sections().size() * 65_536L
				+ entities.stream().mapToLong(tag -> 4L * tag.method_47988()).sum()
				+ manualBlocks.size() * 256L;
	}

	public int entityCount() {
		return entities.size();
	}

	/**
	 * Any of these three blocks counts as an empty cell.
	 */
	public static boolean empty(net.minecraft.class_2680 state) {
		return state.method_27852(net.minecraft.class_2246.field_10124)
				|| state.method_27852(net.minecraft.class_2246.field_10543)
				|| state.method_27852(net.minecraft.class_2246.field_10243);
	}

	public record Cell(net.minecraft.class_2338 position, net.minecraft.class_2680 state, net.minecraft.class_2487 data) {
		public Cell {
			RawDataBounds.block(data);
			position = position.method_10062();
			// Null and empty data are both stored as null, so hasSavedData is false for them and
			// data() returns a new empty tag.
			data = data == null || data.method_33133() ? null : data.method_10553();
		}

		public net.minecraft.class_2487 data() { return data == null ? new net.minecraft.class_2487() : data.method_10553(); }
		public boolean hasSavedData() { return data != null; }
	}
}
