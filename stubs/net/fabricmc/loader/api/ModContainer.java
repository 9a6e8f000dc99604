// Stand-in for Fabric Loader's ModContainer (the loader cannot be had here).
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
