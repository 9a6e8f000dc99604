/*
 * Builds a compound holding the source fingerprint, dimension, anchor, quarter turns, both mirror
 * flags, material substitutions and data choices, then hashes it with JournalIdentity.hash. Equal
 * inputs therefore give equal keys.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.MaterialOptions;

import net.minecraft.class_2487;

/** Derives a stable key from the source, dimension, transform and material choices of a placement. */
public final class RestartIdentity {
    private RestartIdentity() {
    }

    public static String key(String sourceFingerprint, String dimension, PlacementTransform transform,
            MaterialOptions options) {
        var root = new class_2487();
        root.method_10582("Source", sourceFingerprint);
        root.method_10582("Dimension", dimension);
        var anchor = transform.anchor();
        // The anchor is stored as one int array in x, y, z order.
        root.method_10539("Anchor", new int[] {anchor.x(), anchor.y(), anchor.z()});
        root.method_10569("Turns", transform.quarterTurns());
        root.method_10556("MirrorX", transform.mirrorX());
        root.method_10556("MirrorZ", transform.mirrorZ());
        var substitutions = new class_2487();
        // Substitution keys and values are written as their toString text; data choices store the
        // block's toString against the choice's name().
        options.substitutions().forEach((from, to) -> substitutions.method_10582(from.toString(), to.toString()));
        root.method_10566("Substitutions", substitutions);
        var data = new class_2487();
        options.dataChoices().forEach((block, choice) -> data.method_10582(block.toString(), choice.name()));
        root.method_10566("DataChoices", data);
        return JournalIdentity.hash(root);
    }
}
