// Stand-in for Minecraft's PreparableReloadListener (the game cannot be had here).
package net.minecraft.server.packs.resources;

/** Something that reloads from the packs when they change; the host calls {@link #reload} on the game thread. */
public interface PreparableReloadListener {
    /**
     * Synchronous here; the game's reload is asynchronous and returns a future.
     */
    void reload(ResourceManager manager);
}
