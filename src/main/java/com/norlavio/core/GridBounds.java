/*
 * Inclusive box of grid cells that can be mapped through a placement transform and tested for
 * nearness to a point.
 */
package com.norlavio.core;

/** An inclusive box of grid cells from {@code min} to {@code max}. */
public record GridBounds(GridPos min, GridPos max) {
    public GridBounds transformed(PlacementTransform transform) {
        GridPos a = transform.apply(min);
        GridPos b = transform.apply(max);
        // Turns and mirrors only swap and negate axes, so the images of min and max are opposite
        // corners and a per-axis min and max rebuilds an ordered box. For example, a half turn
        // with a zero anchor maps (0,0,0)-(2,0,1) to (0,0,0) and (-2,0,-1), giving min (-2,0,-1).
        return new GridBounds(
                new GridPos(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new GridPos(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
    }

    public boolean withinDistance(GridPos p, int distance) {
        // Widening to long keeps min minus distance and max plus distance from overflowing int
        // near the coordinate limits.
        return (long) p.x() >= (long) min.x() - distance && (long) p.x() <= (long) max.x() + distance
                && (long) p.y() >= (long) min.y() - distance && (long) p.y() <= (long) max.y() + distance
                && (long) p.z() >= (long) min.z() - distance && (long) p.z() <= (long) max.z() + distance;
    }
}
