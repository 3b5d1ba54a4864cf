// Stand-in for Minecraft's SamplerCache: one GpuSampler per combination of modes, made on first request.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SamplerCache {
    private final Map<List<Object>, GpuSampler> samplers = new HashMap<>();

    public GpuSampler getSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter,
            FilterMode magFilter, boolean useMipmaps) {
        return samplers.computeIfAbsent(List.of(addressModeU, addressModeV, minFilter, magFilter, useMipmaps),
                key -> new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, useMipmaps));
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }
}
