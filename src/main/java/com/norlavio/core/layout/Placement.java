/*
 * One use of a layout piece. Helpers move or reorient it, and transform turns its orientation and
 * smallest corner into a world PlacementTransform.
 */
package com.norlavio.core.layout;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;

/** One use of a piece in a layout; {@code (x, y, z)} is the smallest corner of its footprint. */
public record Placement(String pieceId, Orientation orientation, int x, int y, int z) {
    public Placement at(int x, int y, int z) {
        return new Placement(pieceId, orientation, x, y, z);
    }

    public Placement oriented(Orientation orientation) {
        return new Placement(pieceId, orientation, x, y, z);
    }

    public int[] footprint(int blockW, int blockL) {
        // Odd quarter turns swap width and length.
        return orientation.quarterTurns() % 2 == 0 ? new int[] {blockW, blockL} : new int[] {blockL, blockW};
    }

    public PlacementTransform transform(int blockW, int blockL) {
        PlacementTransform turn = new PlacementTransform(new GridPos(0, 0, 0), orientation.quarterTurns(),
                orientation.mirror(), false);
        GridPos a = turn.apply(new GridPos(0, 0, 0));
        GridPos b = turn.apply(new GridPos(blockW - 1, 0, blockL - 1));
        // Turned corners can be negative, and shifting by their minimum puts the footprint's
        // smallest corner at (x, z). For example, one turn maps (3,0,1) to (-1,0,3), so the anchor
        // becomes (x+1, y, z).
        return turn.moved(new GridPos(x - Math.min(a.x(), b.x()), y, z - Math.min(a.z(), b.z())));
    }
}
