/*
 * Mirrors and rotates block states for placement, with an option to empty chiseled bookshelves
 * first. The two-argument form applies the X mirror, then the Z mirror, then the quarter-turn
 * rotation. It then sets any stair's shape from the original state, so the final handedness
 * depends only on the two mirror flags.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;

import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;

/** Mirrors and rotates block states about the vertical axis. */
public final class BlockTransforms {
    private BlockTransforms() {}

    public static BlockState apply(BlockState state, PlacementTransform transform, boolean copyContents) {
        // When contents are not copied, every slot-occupied flag is cleared before the geometric
        // transform, so the placed bookshelf shows no books.
        if (!copyContents && state.getBlock() instanceof ChiseledBookShelfBlock) {
            for (BooleanProperty slot : ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES) state = state.setValue(slot, false);
        }
        return apply(state, transform);
    }

    public static BlockState apply(BlockState state, PlacementTransform transform) {
        BlockState original = state;
        // Mirrors are applied before rotation; swapping the order would give a different facing
        // whenever both a mirror and an odd number of turns are used.
        if (transform.mirrorX()) state = state.mirror(Mirror.FRONT_BACK);
        if (transform.mirrorZ()) state = state.mirror(Mirror.LEFT_RIGHT);
        // The index requires quarterTurns in 0..3, otherwise the array access throws;
        // Rotation.values() is ordered NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90.
        state = state.rotate(Rotation.values()[transform.quarterTurns()]);
        // The stair shape is recomputed from the original rather than kept from the mirror and
        // rotate results. Exactly one mirror swaps left and right, for example mirrorX alone turns
        // INNER_LEFT into INNER_RIGHT. Zero or two mirrors keep the shape. The block-equality
        // check skips states whose block changed.
        if (original.getBlock() instanceof StairBlock && state.getBlock() == original.getBlock()) {
            StairsShape shape = original.getValue(StairBlock.SHAPE);
            state = state.setValue(StairBlock.SHAPE, transform.mirrorX() == transform.mirrorZ() ? shape : switch (shape) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT;
                case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                default -> shape;
            });
        }
        return state;
    }
}
