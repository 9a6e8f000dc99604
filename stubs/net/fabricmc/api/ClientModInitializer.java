// Stand-in for Fabric Loader's ClientModInitializer (the loader cannot be had here).
package net.fabricmc.api;

/** The `client` entrypoint of a mod. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
