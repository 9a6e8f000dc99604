// Stand-in for Minecraft's BlendFunction (the game cannot be had here).
package com.mojang.blaze3d.pipeline;

/** How a pipeline blends its colour into the target. */
public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
