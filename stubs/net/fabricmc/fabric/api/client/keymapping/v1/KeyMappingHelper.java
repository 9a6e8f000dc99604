// Stand-in for Fabric API's KeyMappingHelper (Fabric API cannot be had here).
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Mods' own key mappings. */
public final class KeyMappingHelper {

    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /** Adds a mod's key mapping to the game's controls; a mapping name can be added once. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Unlike Fabric API, registering after game options load is not refused.
        for (KeyMapping known : MODDED) {
            if (known == mapping || known.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        MODDED.add(mapping);
        return mapping;
    }

    /** The key {@code mapping} is bound to now. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getKey();
    }
}
