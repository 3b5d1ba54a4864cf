// Stand-in for the renderer's GpuFormat: the texel formats a texture can be created with.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32
}
