// Stand-in for Minecraft's AddressMode (the game cannot be had here).
package com.mojang.blaze3d.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
