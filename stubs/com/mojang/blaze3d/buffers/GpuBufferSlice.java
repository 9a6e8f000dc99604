// Stand-in for Minecraft's GpuBufferSlice (the game cannot be had here).
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
