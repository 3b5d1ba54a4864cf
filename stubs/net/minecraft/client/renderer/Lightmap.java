// Stand-in for Minecraft's Lightmap: the 16x16 light texture, created on the stand-in device and never filled.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class Lightmap {
    private final GpuTexture texture = RenderSystem.getDevice()
            .createTexture(() -> "Light Texture", 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);

    public GpuTexture texture() {
        return texture;
    }
}
