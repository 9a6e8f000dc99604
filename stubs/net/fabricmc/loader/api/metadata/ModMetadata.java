// Stand-in for Fabric Loader's ModMetadata (the loader cannot be had here).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's `fabric.mod.json` says about it. */
public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();
}
