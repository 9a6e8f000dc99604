// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener (Fabric API cannot be had here).
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** A reload listener with an id that does all its work in one call. */
public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, ResourceManagerReloadListener {
}
