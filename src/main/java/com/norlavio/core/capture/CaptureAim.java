/*
 * Static arithmetic used to choose a capture box. It steps the aim distance, places a marker along
 * the look vector, and checks size and reach before a box is built. It also grows or shrinks one
 * face of the box. Callers supply the eye position, the look vector and the world's height limits;
 * nothing is stored between calls.
 */
package com.norlavio.core.capture;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;

/** Aiming rules for choosing a capture box: the marker in the air, the size limit, the range and face nudges. */
public final class CaptureAim {
    private static final int MAX_DISTANCE = 64;
    private static final int RANGE = 128;
    /** The sponge schematic writer's limits. */
    private static final int MAX_SIDE = 65_535;
    private static final long MAX_VOLUME = 262_144;

    private CaptureAim() {}

    /**
     * Moves one step in the sign of direction and clamps the result to 1..64. For example, 64 with
     * direction +3 stays 64, and 1 with -1 stays 1.
     */
    public static int distance(int current, int direction) {
        return Math.max(1, Math.min(MAX_DISTANCE, current + Integer.signum(direction)));
    }

    /**
     * A looked-at block takes over from the floating marker when it is no farther away than the
     * marker distance.
     */
    public static boolean blockWins(double hitDistance, int distance) {
        return hitDistance <= distance;
    }

    public static GridPos marker(double ex, double ey, double ez, double lx, double ly, double lz, int distance,
                                 int minY, int maxY) {
        // Only y is clamped to the world height, while x and z follow the look vector freely. For
        // example, eye y 70 with ly -1 at distance 100 gives -30, which is raised to minY.
        int y = (int) Math.floor(ey + ly * distance);
        return new GridPos((int) Math.floor(ex + lx * distance), Math.max(minY, Math.min(maxY, y)),
                (int) Math.floor(ez + lz * distance));
    }

    public static boolean fits(GridPos a, GridPos b) {
        // Sides are counted inclusively in long. Corners 0 and 63 on every axis give 64*64*64 =
        // 262144, which is just allowed.
        long w = side(a.x(), b.x()), h = side(a.y(), b.y()), l = side(a.z(), b.z());
        return w <= MAX_SIDE && h <= MAX_SIDE && l <= MAX_SIDE && w * h * l <= MAX_VOLUME;
    }

    public static boolean inRange(GridPos player, GridPos point) {
        long dx = (long) point.x() - player.x(), dy = (long) point.y() - player.y(), dz = (long) point.z() - player.z();
        // Comparing squared distances in long avoids a square root and int overflow.
        return dx * dx + dy * dy + dz * dz <= (long) RANGE * RANGE;
    }

    public static GridBounds box(GridPos a, GridPos b) {
        return new GridBounds(new GridPos(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new GridPos(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
    }

    public static long volume(GridPos a, GridPos b) {
        return side(a.x(), b.x()) * side(a.y(), b.y()) * side(a.z(), b.z());
    }

    /**
     * From outside the box every face aim nudges. From inside, a face nudges only when the exit
     * point lies within the aim distance.
     */
    public static boolean nudgesFace(boolean eyeInside, double exitDistance, int distance) {
        return !eyeInside || exitDistance <= distance;
    }

    public static GridBounds nudge(GridBounds box, int axisOrdinal, boolean positiveFace, int direction,
                                   int minY, int maxY) {
        int[] min = {box.min().x(), box.min().y(), box.min().z()};
        int[] max = {box.max().x(), box.max().y(), box.max().z()};
        // axisOrdinal indexes x, y, z as 0, 1, 2. A positive direction grows the aimed face
        // outward and a negative one pulls it in, so on the low face min is decreased to grow.
        if (positiveFace) max[axisOrdinal] += direction;
        else min[axisOrdinal] -= direction;
        // A shrink that would cross the opposite face, or a change that takes y outside
        // minY..maxY, returns the box unchanged.
        if (min[axisOrdinal] > max[axisOrdinal] || min[1] < minY || max[1] > maxY) return box;
        return new GridBounds(new GridPos(min[0], min[1], min[2]), new GridPos(max[0], max[1], max[2]));
    }

    private static long side(int a, int b) {
        // The count is inclusive, so equal coordinates give 1.
        return Math.abs((long) a - b) + 1;
    }
}
