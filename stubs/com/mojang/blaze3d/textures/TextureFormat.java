// Stand-in for Minecraft's TextureFormat (the game cannot be had here).
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}
