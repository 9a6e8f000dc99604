/*
 * Checks PlacementTransform across all sixteen turn and mirror combinations on a few sample
 * points. It covers the order mirror, then clockwise quarter turn, then anchor. It also checks
 * that compose, canonical, rotated and mirrorWorldAxis agree with apply, that
 * LayoutSession.inverse undoes apply, and that GridBounds.transformed and withinDistance behave as
 * expected.
 */
package com.norlavio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavio.neoforge.client.LayoutSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlacementTransformTest {
    private static final List<GridPos> POINTS = List.of(new GridPos(0, 0, 0), new GridPos(2, 3, 1), new GridPos(-4, -1, 7));

    /** Every turn and mirror combination, anchored off the origin. */
    private static List<PlacementTransform> all() {
        var out = new ArrayList<PlacementTransform>();
        // q is the number of quarter turns, 0 to 3. Bit 0 of m sets the x mirror and bit 1 sets
        // the z mirror, so 4 times 4 gives 16 transforms.
        for (int q = 0; q < 4; q++)
            for (int m = 0; m < 4; m++) out.add(new PlacementTransform(new GridPos(10, 5, -20), q, (m & 1) != 0, (m & 2) != 0));
        return out;
    }

    @Test
    void mirrorsThenTurnsClockwiseThenAnchors() {
        // (2, 1) mirrored in x is (-2, 1); a clockwise quarter turn maps (x, z) to (-z, x): (-1, -2).
        var t = new PlacementTransform(new GridPos(10, 5, 20), 1, true, false);
        // The anchor (10, 5, 20) plus the turned offset (-1, 3, -2) gives (9, 8, 18).
        // applyDirection returns the same offset without the anchor.
        assertEquals(new GridPos(9, 8, 18), t.apply(new GridPos(2, 3, 1)));
        assertEquals(new GridPos(-1, 3, -2), t.applyDirection(new GridPos(2, 3, 1)));
    }

    @Test
    void layoutSessionInverseUndoesApply() {
        for (var t : all()) for (var p : POINTS) assertEquals(p, LayoutSession.inverse(t, t.apply(p)), t.toString());
    }

    @Test
    void composeAppliesInnerFirst() {
        for (var outer : all())
            for (var inner : all())
                for (var p : POINTS) assertEquals(outer.apply(inner.apply(p)), PlacementTransform.compose(outer, inner).apply(p));
    }

    @Test
    void equivalentFormsMapTheSame() {
        for (var t : all()) {
            var canonical = t.canonical();
            // For every combination, canonical has no z mirror yet maps every point the same way,
            // so a z mirror can always be written as an x mirror plus turns.
            assertFalse(canonical.mirrorZ());
            var world = t.mirrorWorldAxis(true);
            assertEquals(t.quarterTurns(), world.quarterTurns());
            var turned = t.rotated(1);
            for (var p : POINTS) {
                assertEquals(t.apply(p), canonical.apply(p));
                GridPos before = t.applyDirection(p), after = world.applyDirection(p);
                // mirrorWorldAxis(true) keeps the turn count and negates x of each direction after
                // the transform.
                assertEquals(new GridPos(-before.x(), before.y(), before.z()), after);
                GridPos step = turned.applyDirection(p);
                // rotated(1) adds one clockwise quarter turn after the transform, mapping (x, z)
                // to (-z, x), and rotated(-1) gives the original back.
                assertEquals(new GridPos(-before.z(), before.y(), before.x()), step);
            }
            assertEquals(t, turned.rotated(-1));
        }
    }

    @Test
    void transformedBoundsAreNormalisedCorners() {
        var bounds = new GridBounds(new GridPos(0, 0, 0), new GridPos(3, 2, 1));
        for (var t : all()) {
            var b = bounds.transformed(t);
            for (int x : new int[] {0, 3})
                for (int y : new int[] {0, 2})
                    for (int z : new int[] {0, 1}) assertTrue(b.withinDistance(t.apply(new GridPos(x, y, z)), 0));
            // A 4 x 3 x 2 box still covers 24 cells under any turn or mirror. So the transformed
            // bounds are exactly the box around the moved corners and do not grow.
            assertEquals(4L * 3 * 2, (long) (b.max().x() - b.min().x() + 1) * (b.max().y() - b.min().y() + 1)
                    * (b.max().z() - b.min().z() + 1));
        }
        // A point up to 10 past the box on each axis counts: x 13 is 10 past 3, y 12 is 10 past 2
        // and z -9 is 9 below 0. x 14 is 11 past, so it does not count.
        assertTrue(bounds.withinDistance(new GridPos(13, 12, -9), 10));
        assertFalse(bounds.withinDistance(new GridPos(14, 0, 0), 10));
    }
}
