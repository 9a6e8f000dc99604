// Stand-in for Minecraft's OitStage (the game cannot be had here).
package net.minecraft.client.renderer.oit;

/** A stage of the order-independent transparency pass of improved transparency. */
public enum OitStage {
    ACCUMULATE,
    RESOLVE
}
