// Stand-in for Minecraft's VertexSorting (the game cannot be had here).
package com.mojang.blaze3d.vertex;

import java.util.Arrays;
import java.util.Comparator;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Orders primitives by their centres, for translucent drawing. */
public interface VertexSorting {
    /** The primitive indices in drawing order. */
    int[] sort(Vector3f[] centroids);

    /** Farthest from the point first. */
    static VertexSorting byDistance(Vector3fc from) {
        return centroids -> {
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            Arrays.sort(order, Comparator.comparingDouble((Integer i) -> -from.distanceSquared(centroids[i])));
            return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }
}
