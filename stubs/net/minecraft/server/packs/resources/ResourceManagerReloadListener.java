// Stand-in for Minecraft's ResourceManagerReloadListener (the game cannot be had here).
package net.minecraft.server.packs.resources;

/** A reload listener that does all its work in one call. */
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        // Called at once here, not through the game's reload executors.
        onResourceManagerReload(manager);
    }
}
