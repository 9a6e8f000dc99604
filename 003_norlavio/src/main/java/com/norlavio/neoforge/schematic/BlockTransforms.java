/*
 * Re-orients a block state for a placement by mirroring along X and/or Z, then rotating by the
 * placement's quarter turns. It then corrects two cases the generic mirror and rotation handle
 * separately: corner shapes of one block class, and the facing of the Create basin. The
 * three-argument overload can first clear some properties and then defers to the two-argument one.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2778;
import net.minecraft.class_7714;

public final class BlockTransforms {
    private BlockTransforms() {}

    public static class_2680 apply(class_2680 state, PlacementTransform transform, boolean includeData) {
        // Without data, every property in that class's list is set to false, so the result carries
        // none of the values those properties hold.
        if (!includeData && state.method_26204() instanceof class_7714) {
            for (var property : class_7714.field_41308)
                state = state.method_11657(property, false);
        }
        return apply(state, transform);
    }

    public static class_2680 apply(class_2680 state, PlacementTransform transform) {
        var original = state;
        if (transform.mirrorX())
            state = state.method_26185(class_2415.field_11301);
        if (transform.mirrorZ())
            state = state.method_26185(class_2415.field_11300);
        // The quarter-turn count indexes the rotation constants directly, so it must be 0 to 3: 1
        // picks the second constant, and 4 would throw.
        state = state.method_26186(class_2470.values()[transform.quarterTurns()]);

        // The shape is read from the original and only rewritten when the transformed state is
        // still the same block, so the property is known to exist on it.
        if (original.method_26204() instanceof class_2510
                && state.method_26204() == original.method_26204()) {
            var shape = original.method_11654(class_2510.field_11565);
            // A single mirror swaps the handedness of corner shapes.
            if (transform.mirrorX() != transform.mirrorZ())
                shape = switch (shape) {
                    case field_12712 -> class_2778.field_12713;
                    case field_12713 -> class_2778.field_12712;
                    case field_12708 -> class_2778.field_12709;
                    case field_12709 -> class_2778.field_12708;
                    default -> shape;
                };
            // This overwrites the shape the mirror and rotation calls chose. With both mirrors
            // set, the original shape is kept, because two mirrors equal a half turn.
            state = state.method_11657(class_2510.field_11565, shape);
        }
        if (original.method_26204().getClass().getName().equals("com.simibubi.create.content.processing.basin.BasinBlock")) {
            // The basin's output direction follows the placement transform.
            var property = class_2741.field_12545;
            var facing = original.method_11654(property);
            // The facing is turned into a unit vector, moved by the placement's own direction
            // transform, and mapped back to a direction from its components.
            var vector = transform.applyDirection(new GridPos(
                    facing.method_10148(), facing.method_10164(), facing.method_10165()));
            state = state.method_11657(property,
                    class_2350.method_50026(vector.x(), vector.y(), vector.z()));
        }
        return state;
    }
}
