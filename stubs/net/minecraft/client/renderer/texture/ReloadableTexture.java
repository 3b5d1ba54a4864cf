// Stand-in for Minecraft's ReloadableTexture: a texture loaded from a resource into a stand-in GPU texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    public ReloadableTexture(Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return resourceId;
    }

    public abstract TextureContents loadContents(ResourceManager resourceManager) throws IOException;

    /**
     * contents.clamp() is ignored and no sampler is set here; Minecraft's version picks a clamped
     * or repeating sampler from it.
     */
    public void apply(TextureContents contents) {
        doLoad(contents.image());
    }

    protected void doLoad(NativeImage image) {
        GpuDevice device = RenderSystem.getDevice();
        close();
        texture = device.createTexture(resourceId::toString, 0, GpuFormat.RGBA8_UNORM, image.getWidth(),
                image.getHeight(), 1, 1);
        textureView = device.createTextureView(texture);
        device.createCommandEncoder().writeToTexture(texture, image, 0, 0, 0, 0);
    }
}
