// Stand-in for Fabric Loader's ModInitializer (the loader cannot be had here).
package net.fabricmc.api;

/** The `main` entrypoint of a mod. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
