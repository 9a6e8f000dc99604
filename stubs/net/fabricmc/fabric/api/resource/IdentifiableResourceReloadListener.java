// Stand-in for Fabric API's IdentifiableResourceReloadListener (Fabric API cannot be had here).
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** A reload listener with an id. */
public interface IdentifiableResourceReloadListener extends PreparableReloadListener {
    Identifier getFabricId();
}
