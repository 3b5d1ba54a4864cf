// Stand-in for the renderer's CommandEncoder: takes texture commands and runs nothing (no GPU).
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class CommandEncoder {
    public void writeToTexture(GpuTexture destination, NativeImage source, int mipLevel, int depthOrLayer, int x,
            int y) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destinationX,
            int destinationY, int sourceX, int sourceY, int width, int height) {
    }
}
