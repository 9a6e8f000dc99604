/*
 * Queries the Fabric loader about installed mods: loaded() checks a single id, and versions()
 * builds a fresh tag each call that maps every mod id the loader reports to its version string.
 */
package com.norlavio.platform;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.nbt.CompoundTag;

/// What other mods are present at runtime.
public final class RuntimeMods {
    private RuntimeMods() { }

    public static boolean loaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /// Every installed mod's version, by id.
    public static CompoundTag versions() {
        var out = new CompoundTag();
        // A new tag is filled on each call, so callers may keep or change it.
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = mod.getMetadata();
            // Keys are mod ids and values are the friendly version strings, both stored as plain
            // strings.
            out.putString(meta.getId(), meta.getVersion().getFriendlyString());
        }
        return out;
    }
}
