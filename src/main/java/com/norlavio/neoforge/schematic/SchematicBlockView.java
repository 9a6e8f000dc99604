/*
 * Presents a schematic's cells as a read-only BlockGetter seen through a rotation and mirroring
 * about the origin, optionally showing a single Y layer. Each lookup maps the viewed position back
 * to source coordinates by undoing the quarter turns and mirrors, then passes the stored state
 * through BlockTransforms and caches the result per state. Block entities come from a function the
 * caller installs; until then every lookup returns null.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class SchematicBlockView implements BlockGetter {
	private final SectionCells cells;
	private final PlacementTransform orientation;
	private final int minY;
	private final int height;
	private final int layerY;
	private final boolean sliced;
	private final boolean copyContents;
	/**
	 * Keyed by instance, which works because each distinct block state is one shared object; it
	 * holds one entry per distinct source state seen.
	 */
	private final Map<BlockState, BlockState> states = new IdentityHashMap<>();
	private Function<BlockPos, BlockEntity> entities = position -> null;

	public SchematicBlockView(SchematicData data, PlacementTransform placement, int layer) {
		this(data, placement, layer, true);
	}

	public SchematicBlockView(SchematicData data, PlacementTransform placement, int layer, boolean copyContents) {
		this.copyContents = copyContents;
		this.cells = (SectionCells) data.cells();
		// Only turns and mirrors are kept; the offset is zeroed so positions stay in the
		// schematic's own coordinates.
		this.orientation = new PlacementTransform(
			new GridPos(0, 0, 0),
			placement.quarterTurns(),
			placement.mirrorX(),
			placement.mirrorZ()
		);
		this.minY = data.bounds().min().y();
		this.height = data.bounds().max().y() - minY + 1;
		// A negative layer disables slicing; otherwise layerY is absolute, so minY 64 and layer 3
		// show only Y 67.
		this.layerY = minY + layer;
		this.sliced = layer >= 0;
	}

	public BlockPos position(BlockPos original) {
		GridPos p = orientation.apply(new GridPos(original.getX(), original.getY(), original.getZ()));
		return new BlockPos(p.x(), p.y(), p.z());
	}

	public BlockState state(BlockState original) {
		return states.computeIfAbsent(original, s -> BlockTransforms.apply(s, orientation, copyContents));
	}

	public void entityLookup(Function<BlockPos, BlockEntity> lookup) {
		entities = Objects.requireNonNull(lookup);
	}

	public SchematicData.Cell sourceCell(BlockPos position) {
		if (sliced && position.getY() != layerY)
			return null;
		int x = position.getX();
		int z = position.getZ();
		// Each pass maps (x, z) to (z, -x), undoing one quarter turn, and mirrors are undone after
		// all turns; with one turn, view (2, 5) reads source (5, -2).
		for (int i = 0; i < orientation.quarterTurns(); i++) {
			int old = x;
			x = z;
			z = -old;
		}
		if (orientation.mirrorX())
			x = -x;
		if (orientation.mirrorZ())
			z = -z;
		int index = cells.indexAt(new BlockPos(x, position.getY(), z));
		// A negative index means no stored cell at that position.
		return index < 0 ? null : cells.get(index);
	}

	@Override
	public BlockState getBlockState(BlockPos position) {
		if (sliced && position.getY() != layerY)
			return Blocks.AIR.defaultBlockState();
		int x = position.getX();
		int z = position.getZ();
		for (int i = 0; i < orientation.quarterTurns(); i++) {
			int old = x;
			x = z;
			z = -old;
		}
		if (orientation.mirrorX())
			x = -x;
		if (orientation.mirrorZ())
			z = -z;
		BlockState original = cells.stateAt(new BlockPos(x, position.getY(), z));
		// Positions with no stored state read as air.
		return original == null ? Blocks.AIR.defaultBlockState() : state(original);
	}

	/**
	 * Off-layer neighbours read as air when sliced, so faces toward other layers count as visible.
	 */
	public boolean visible(BlockPos position, Direction face) {
		return Block.shouldRenderFace(getBlockState(position), getBlockState(position.relative(face)), face);
	}

	@Override
	public FluidState getFluidState(BlockPos position) {
		return getBlockState(position).getFluidState();
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos position) {
		return entities.apply(position);
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getMinY() {
		return minY;
	}
}
