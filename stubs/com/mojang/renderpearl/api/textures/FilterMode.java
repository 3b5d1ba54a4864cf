// Stand-in for the renderer's FilterMode: how a sampler filters texels.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    LINEAR
}
