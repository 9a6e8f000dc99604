// Stand-in for Minecraft's FilterMode (the game cannot be had here).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
