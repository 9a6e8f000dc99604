// Stand-in for Minecraft's GpuSampler (the game cannot be had here): how a texture is read, never made on a GPU.
package com.mojang.blaze3d.textures;

public record GpuSampler(AddressMode addressMode, FilterMode filter) {
}
