// Stand-in for Minecraft's RenderTarget: a size with colour and depth textures from the stand-in device.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTexture colorTexture;
    private final GpuTexture depthTexture;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        // Textures get usage 0 here; Minecraft's RenderTarget passes nonzero usage flags when it
        // creates them.
        this.colorTexture = RenderSystem.getDevice()
                .createTexture(() -> label + " / Color", 0, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        this.depthTexture = useDepth
                ? RenderSystem.getDevice()
                        .createTexture(() -> label + " / Depth", 0, GpuFormat.DEPTH32, width, height, 1, 1)
                : null;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public void close() {
        colorTexture.close();
        if (depthTexture != null) {
            depthTexture.close();
        }
    }
}
