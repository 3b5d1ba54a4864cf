// Stand-in for the renderer's AddressMode: how a sampler treats coordinates outside 0..1.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
