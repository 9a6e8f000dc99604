// Stand-in for Fabric Loader's EnvType (the loader cannot be had here).
package net.fabricmc.api;

/** The side the game runs as. */
public enum EnvType {
    /**
     * Only CLIENT exists in this stub; Fabric Loader also has SERVER.
     */
    CLIENT
}
