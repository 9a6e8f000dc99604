package com.norlavio.core;

/**
 * Places schematic cells in the world: mirror x and z first, then turn clockwise (seen from above)
 * {@code quarterTurns} times about the vertical axis, then add {@code anchor}.
 */
public record PlacementTransform(GridPos anchor, int quarterTurns, boolean mirrorX, boolean mirrorZ) {
    public PlacementTransform {
        // Any count, negative too, maps into 0 to 3: -1 becomes 3.
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    public GridPos apply(GridPos local) {
        GridPos turned = applyDirection(local);
        return new GridPos(turned.x() + anchor.x(), turned.y() + anchor.y(), turned.z() + anchor.z());
    }

    /**
     * Leaves out the anchor, so this suits offsets and directions as well as positions.
     */
    public GridPos applyDirection(GridPos vector) {
        int x = mirrorX ? -vector.x() : vector.x();
        int z = mirrorZ ? -vector.z() : vector.z();
        // One clockwise turn maps (x, z) to (-z, x); (1, 0) becomes (0, 1).
        for (int n = 0; n < quarterTurns; n++) {
            int oldX = x;
            x = -z;
            z = oldX;
        }
        return new GridPos(x, vector.y(), z);
    }

    public PlacementTransform moved(GridPos delta) {
        return new PlacementTransform(new GridPos(anchor.x() + delta.x(), anchor.y() + delta.y(), anchor.z() + delta.z()),
                quarterTurns, mirrorX, mirrorZ);
    }

    /**
     * Only the sign of direction counts: one quarter turn either way, none for zero.
     */
    public PlacementTransform rotated(int direction) {
        return new PlacementTransform(anchor, quarterTurns + Integer.signum(direction), mirrorX, mirrorZ);
    }

    /**
     * Mirrors the placed result across the anchor along a world axis. Under an odd turn the world x axis is the
     * schematic's own z axis, so the other mirror flips; the turn stays.
     */
    public PlacementTransform mirrorWorldAxis(boolean xAxis) {
        boolean ownX = xAxis == (quarterTurns % 2 == 0);
        return new PlacementTransform(anchor, quarterTurns, mirrorX != ownX, mirrorZ != !ownX);
    }

    public PlacementTransform canonical() {
        // A z mirror equals an x mirror plus a half turn, so the result always has mirrorZ false
        // and places identically.
        return mirrorZ ? new PlacementTransform(anchor, quarterTurns + 2, !mirrorX, false) : this;
    }

    /**
     * The result acts like applying inner first, then outer; mirrors combine by exclusive or.
     */
    public static PlacementTransform compose(PlacementTransform outer, PlacementTransform inner) {
        // A single mirror reverses the sense of the turns that it is moved past.
        int innerTurns = outer.mirrorX != outer.mirrorZ ? -inner.quarterTurns : inner.quarterTurns;
        return new PlacementTransform(outer.apply(inner.anchor), outer.quarterTurns + innerTurns,
                outer.mirrorX != inner.mirrorX, outer.mirrorZ != inner.mirrorZ);
    }
}
