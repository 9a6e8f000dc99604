/*
 * Checks that a Placement's footprint and transform put a 5 x 3 piece exactly onto the footprint
 * cells, starting at the placement corner, for all four turns with and without a mirror. It also
 * checks that Orientation turns wrap modulo 4.
 */
package com.norlavio.core.layout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norlavio.core.GridPos;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class LayoutTest {
    @Test
    void transformFillsExactlyTheFootprintUnderEveryOrientation() {
        for (int q = 0; q < 4; q++) {
            for (boolean mirror : new boolean[] {false, true}) {
                var p = new Placement("house", new Orientation(q, mirror), 100, 64, -7);
                int[] f = p.footprint(5, 3);
                // Odd quarter turns swap width and depth, so 5 x 3 becomes 3 x 5.
                assertArrayEquals(q % 2 == 0 ? new int[] {5, 3} : new int[] {3, 5}, f);
                var t = p.transform(5, 3);
                var cells = new HashSet<GridPos>();
                for (int x = 0; x < 5; x++) for (int z = 0; z < 3; z++) cells.add(t.apply(new GridPos(x, 0, z)));
                var expected = new HashSet<GridPos>();
                // Whatever the orientation, the cells run from the corner (100, 64, -7) towards +x
                // and +z.
                for (int x = 0; x < f[0]; x++) for (int z = 0; z < f[1]; z++) expected.add(new GridPos(100 + x, 64, -7 + z));
                assertEquals(expected, cells, p.toString());
                assertEquals(mirror, t.mirrorX());
            }
        }
    }

    @Test
    void orientationTurnsWrapAndMirrorFlips() {
        assertEquals(new Orientation(3, false), Orientation.IDENTITY.turned(-1));
        // Turn 3 plus 2 wraps to 1, and mirrored then sets the mirror flag.
        assertEquals(new Orientation(1, true), new Orientation(3, false).turned(2).mirrored());
    }
}
