/*
 * Applies a placement's mirroring and quarter turns to a block state. The mirrors go first, X then
 * Z, and the rotation last. The three-argument form also clears the class_7714 slot properties
 * when contents are not copied. For class_2510 blocks that keep their block, the stair shape is
 * taken from the original state and has its corner handedness swapped when exactly one axis is
 * mirrored.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;

import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2746;
import net.minecraft.class_2778;
import net.minecraft.class_7714;

public final class BlockTransforms {
	private BlockTransforms() {}

	public static class_2680 apply(class_2680 state, PlacementTransform transform, boolean copyContents) {
		// Without contents, the occupied slots are cleared so the block is placed empty.
		if (!copyContents && state.method_26204() instanceof class_7714) {
			for (class_2746 slot : class_7714.field_41308) state = state.method_11657(slot, false);
		}
		return apply(state, transform);
	}

	public static class_2680 apply(class_2680 state, PlacementTransform transform) {
		class_2680 original = state;
		if (transform.mirrorX()) state = state.method_26185(class_2415.field_11301);
		if (transform.mirrorZ()) state = state.method_26185(class_2415.field_11300);
		// quarterTurns indexes class_2470.values() directly, so it must be 0 to 3; for example, 1
		// selects values()[1].
		state = state.method_26186(class_2470.values()[transform.quarterTurns()]);
		// Non-stair blocks, or results whose block changed, are returned as transformed. Otherwise
		// the shape below starts from the original's shape, not the rotated one.
		if (!(original.method_26204() instanceof class_2510) || state.method_26204() != original.method_26204()) return state;

		// A single mirror swaps the handedness of corner stair shapes.
		class_2778 shape = original.method_11654(class_2510.field_11565);
		if (transform.mirrorX() != transform.mirrorZ()) shape = switch (shape) {
			case field_12712 -> class_2778.field_12713;
			case field_12713 -> class_2778.field_12712;
			case field_12708 -> class_2778.field_12709;
			case field_12709 -> class_2778.field_12708;
			default -> shape;
		};
		return state.method_11657(class_2510.field_11565, shape);
	}
}
