/*
 * Builds a hash key for a placement request from its source, dimension, anchor, quarter turns,
 * both mirror flags, material substitutions and data choices. These are written into a
 * CompoundTag, which JournalIdentity.hash turns into the string key. Requests with equal values
 * give equal tags, and therefore the same key.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.MaterialOptions;

import net.minecraft.nbt.CompoundTag;

/** Stable identity key for a placement request. */
public final class RestartIdentity {
    private RestartIdentity() {
    }

    public static String key(String source, String dimension,
            PlacementTransform transform, MaterialOptions options) {
        var n = new CompoundTag();
        n.putString("Source", source);
        n.putString("Dimension", dimension);
        var anchor = transform.anchor();
        n.putIntArray("Anchor", new int[]{anchor.x(), anchor.y(), anchor.z()});
        n.putInt("Turns", transform.quarterTurns());
        n.putBoolean("MirrorX", transform.mirrorX());
        n.putBoolean("MirrorZ", transform.mirrorZ());
        var choices = new CompoundTag();
        options.substitutions().forEach((from, to) ->
                choices.putString(from.toString(), to.toString()));
        n.put("Substitutions", choices);
        var dataChoices = new CompoundTag();
        options.dataChoices().forEach((id, choice) -> dataChoices.putString(id.toString(), choice.name()));
        n.put("DataChoices", dataChoices);
        return JournalIdentity.hash(n);
    }
}
