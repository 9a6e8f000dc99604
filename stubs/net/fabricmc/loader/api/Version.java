// Stand-in for Fabric Loader's Version (the loader cannot be had here).
package net.fabricmc.loader.api;

/** A mod's version, as its `fabric.mod.json` writes it. */
public interface Version {
    String getFriendlyString();
}
