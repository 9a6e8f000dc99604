/*
 * Read-only block view of a schematic under one combination of quarter turns and mirrors, with
 * optional restriction to a single layer. Each queried position is mapped back to source
 * coordinates, looked up in the SectionCells, and its state is passed through BlockTransforms.
 * Transformed states are cached per source state. Empty or hidden positions return the default
 * state of class_2246.field_10124. Block entities come from a lookup installed through
 * entityLookup.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Presents one orientation of a schematic as a normal client shape/render view.
 */
public final class SchematicBlockView implements net.minecraft.class_1922 {

	private final SectionCells cells;
	private final PlacementTransform orientation;
	private final int minY;
	private final int height;
	private final int layerY;
	private final boolean sliced;
	private final boolean copyContents;
	/**
	 * Keyed by identity, so each distinct source state is transformed at most once per view.
	 */
	private final Map<net.minecraft.class_2680, net.minecraft.class_2680> states = new IdentityHashMap<>();
	/**
	 * Returns null for every position until entityLookup replaces it.
	 */
	private Function<net.minecraft.class_2338, net.minecraft.class_2586> entities = pos -> null;

	public SchematicBlockView(
			SchematicData data,
			PlacementTransform orientation,
			int sourceLayerY) {
		this(data, orientation, sourceLayerY, true);
	}

	public SchematicBlockView(
			SchematicData data,
			PlacementTransform orientation,
			int sourceLayerY,
			boolean copyContents) {
		this.copyContents = copyContents;
		this.cells = SectionCells.class.cast(data.cells());
		// The origin is reset to 0,0,0, so only turns and mirrors apply and no offset is added.
		this.orientation = new PlacementTransform(
				new GridPos(0, 0, 0),
				orientation.quarterTurns(),
				orientation.mirrorX(),
				orientation.mirrorZ());
		this.minY = data.bounds().min().y();
		// Inclusive range: min y 0 and max y 9 give a height of 10.
		this.height = data.bounds().max().y() - minY + 1;
		// sourceLayerY counts from minY, so minY -4 with layer 2 shows only y = -2. A negative
		// layer turns slicing off.
		this.layerY = minY + sourceLayerY;
		this.sliced = sourceLayerY >= 0;
	}

	public net.minecraft.class_2338 position(net.minecraft.class_2338 pos) {
		GridPos oriented = orientation.apply(new GridPos(pos.method_10263(), pos.method_10264(), pos.method_10260()));
		return new net.minecraft.class_2338(oriented.x(), oriented.y(), oriented.z());
	}

	public net.minecraft.class_2680 state(net.minecraft.class_2680 state) {
		// copyContents is passed to every transform cached in this view.
		return states.computeIfAbsent(state, original -> BlockTransforms.apply(original, orientation, copyContents));
	}

	public void entityLookup(Function<net.minecraft.class_2338, net.minecraft.class_2586> entities) {
		this.entities = Objects.requireNonNull(entities);
	}

	public SchematicData.Cell sourceCell(net.minecraft.class_2338 position) {
		// Positions off the shown layer, or without a cell, give null.
		if (sliced && position.method_10264() != layerY) return null;
		int x = position.method_10263();
		int z = position.method_10260();
		// Maps back to source by turning (x, z) into (z, -x) once per quarter turn, then negating
		// mirrored axes. For example, one turn maps view (1, y, 3) to source (3, y, -1).
		for (int turn = 0; turn < orientation.quarterTurns(); turn++) {
			int oldX = x;
			x = z;
			z = -oldX;
		}
		if (orientation.mirrorX()) x = -x;
		if (orientation.mirrorZ()) z = -z;
		// A negative index means no cell is stored there.
		int index = cells.indexAt(new net.minecraft.class_2338(x, position.method_10264(), z));
		return index < 0 ? null : cells.get(index);
	}

	@Override
	public net.minecraft.class_2680 method_8320(net.minecraft.class_2338 pos) {
		if (sliced && pos.method_10264() != layerY) return net.minecraft.class_2246.field_10124.method_9564();
		int x = pos.method_10263();
		int z = pos.method_10260();
		for (int turn = 0; turn < orientation.quarterTurns(); turn++) {
			int oldX = x;
			x = z;
			z = -oldX;
		}
		if (orientation.mirrorX()) x = -x;
		if (orientation.mirrorZ()) z = -z;
		net.minecraft.class_2680 source = cells.stateAt(new net.minecraft.class_2338(x, pos.method_10264(), z));
		// Cells without a state read as the same default as hidden layers; other states go through
		// the cached transform.
		return source == null ? net.minecraft.class_2246.field_10124.method_9564() : state(source);
	}

	public boolean visible(net.minecraft.class_2338 pos, net.minecraft.class_2350 side) {
		// Passes this view and the neighbour in direction side to class_2248.method_9607, so both
		// faces are read through the same orientation.
		return net.minecraft.class_2248.method_9607(method_8320(pos), this, pos, side, pos.method_10093(side));
	}

	@Override
	public net.minecraft.class_3610 method_8316(net.minecraft.class_2338 pos) {
		return method_8320(pos).method_26227();
	}

	@Override
	public net.minecraft.class_2586 method_8321(net.minecraft.class_2338 pos) {
		return entities.apply(pos);
	}

	@Override
	public int method_31605() {
		return height;
	}

	@Override
	public int method_31607() {
		return minY;
	}
}
