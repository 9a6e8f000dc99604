/*
 * Casts a ray from an eye position against each of the six faces of an axis-aligned box. It
 * returns the face whose plane is crossed nearest in front of the eye, within the distance limit,
 * at a point on the box, or null when none qualifies.
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds the nearest face of a box hit by a ray within a maximum distance. */
public final class BoundsPicking {
    private static final Direction[] FACES = Direction.values();
    private BoundsPicking() {}

    public static Direction face(AABB box, Vec3 eye, Vec3 direction, double maximumDistance) {
        // Non-finite or negative limits, non-finite vectors and near-zero directions yield null
        // before normalizing, which would otherwise divide by zero.
        if (!Double.isFinite(maximumDistance) || maximumDistance < 0 || !finite(eye) || !finite(direction)
                || direction.lengthSqr() < 1.0E-16) return null;
        Vec3 ray = direction.normalize();
        double best = maximumDistance;
        Direction selected = null;
        for (Direction face : FACES) {
            Direction.Axis axis = face.getAxis();
            double rayAxis = axis.choose(ray.x, ray.y, ray.z);
            // A ray almost parallel to this face's axis never reaches its plane, and dividing by
            // it would blow up.
            if (Math.abs(rayAxis) < 1.0E-10) continue;
            double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ?
                    box.max(axis) : box.min(axis);
            // Signed distance along the unit ray to the face plane. For example, with the eye at
            // x=0, ray x=1 and box maxX=5, the EAST face lies at distance 5.
            double distance = (plane - axis.choose(eye.x, eye.y, eye.z)) / rayAxis;
            // Planes behind or touching the eye, or farther than the best hit so far, are skipped.
            // An equal distance still replaces, so on ties the later face in Direction order wins.
            if (distance < 1.0E-7 || distance > best) continue;
            Vec3 point = eye.add(ray.scale(distance));
            // The hit point must lie on the box within a 1e-7 tolerance, or the ray only crosses
            // the face's infinite plane.
            if (point.x < box.minX - 1.0E-7 || point.x > box.maxX + 1.0E-7
                    || point.y < box.minY - 1.0E-7 || point.y > box.maxY + 1.0E-7
                    || point.z < box.minZ - 1.0E-7 || point.z > box.maxZ + 1.0E-7) continue;
            best = distance;
            selected = face;
        }
        return selected;
    }

    private static boolean finite(Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }
}
