// Stand-in for Minecraft's ResourceManager (the game cannot be had here).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The files of the loaded packs, named namespace:path. */
public interface ResourceManager {
    /** The files under {@code path} in every namespace whose names pass the filter; later packs win. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
