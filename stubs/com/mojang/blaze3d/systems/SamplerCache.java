// Stand-in for Minecraft's SamplerCache (the game cannot be had here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

/** One sampler per address and filter mode, made once. */
public class SamplerCache {
    private final GpuSampler[] samplers = new GpuSampler[AddressMode.values().length * FilterMode.values().length];

    public GpuSampler getSampler(AddressMode addressMode, FilterMode filter) {
        int index = addressMode.ordinal() * FilterMode.values().length + filter.ordinal();
        if (samplers[index] == null) {
            samplers[index] = RenderSystem.getDevice().createSampler(addressMode, filter);
        }
        return samplers[index];
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(AddressMode.CLAMP_TO_EDGE, filter);
    }
}
