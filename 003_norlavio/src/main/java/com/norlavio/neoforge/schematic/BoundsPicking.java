/*
 * Intersects a ray with the plane of each of the six faces of a box and keeps the nearest
 * intersection that lies on the box. Non-finite input, a negative reach or an almost zero
 * direction return null without testing any face.
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;

/** Returns the face of the bounds that a ray hits first within the given reach. */
public final class BoundsPicking {
    private static final class_2350[] FACES = class_2350.values();
    private BoundsPicking() {}

    public static class_2350 face(class_238 bounds, class_243 eye, class_243 direction, double maximum) {
        if (!Double.isFinite(maximum) || maximum < 0 || !finite(eye) || !finite(direction)
                || direction.method_1027() < 1.0E-16)
            return null;
        var unit = direction.method_1029();
        var nearest = maximum;
        class_2350 selected = null;
        for (var face : FACES) {
            var axis = face.method_10166();
            var denominator = axis.method_10172(unit.field_1352, unit.field_1351, unit.field_1350);
            // A face whose axis is nearly perpendicular to the ray is never met, and dividing by
            // this value would blow up.
            if (Math.abs(denominator) < 1.0E-10) continue;
            var plane = face.method_10171() == class_2350.class_2352.field_11056
                    ? bounds.method_990(axis)
                    : bounds.method_1001(axis);
            // For example, take an eye at x=0 with the ray along +x and a box from x=2 to 3. The
            // negative-x face gives distance 2 and the positive-x face gives 3, so the negative
            // face wins. An eye inside the box skips the plane behind it and picks the face it
            // leaves through.
            var distance = (plane - axis.method_10172(eye.field_1352, eye.field_1351, eye.field_1350)) / denominator;
            // Hits at or just ahead of the eye are dropped. The strict comparison accepts a hit
            // exactly at the reach, and on equal distances it keeps the face found first.
            if (distance < 1.0E-7 || distance > nearest) continue;
            var point = eye.method_1019(unit.method_1021(distance));
            // The small margin keeps hits that land on an edge or corner of the box.
            if (point.field_1352 < bounds.field_1323 - 1.0E-7 || point.field_1352 > bounds.field_1320 + 1.0E-7
                    || point.field_1351 < bounds.field_1322 - 1.0E-7 || point.field_1351 > bounds.field_1325 + 1.0E-7
                    || point.field_1350 < bounds.field_1321 - 1.0E-7 || point.field_1350 > bounds.field_1324 + 1.0E-7)
                continue;
            nearest = distance;
            selected = face;
        }
        return selected;
    }

    private static boolean finite(class_243 vector) {
        return Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351) && Double.isFinite(vector.field_1350);
    }
}
