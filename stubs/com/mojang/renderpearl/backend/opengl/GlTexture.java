// Stand-in for the renderer's OpenGL texture: a GpuTexture that carries an OpenGL texture id.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels, int id) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    public int glId() {
        return id;
    }
}
