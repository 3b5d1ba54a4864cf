// Stand-in for Minecraft's TextureContents: a decoded image and whether it is sampled clamped.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public record TextureContents(NativeImage image, boolean clamp) {
    /** Reads the image at id; texture metadata (.mcmeta) is not read, so it is not clamped. */
    public static TextureContents load(ResourceManager resourceManager, Identifier id) throws IOException {
        Resource resource = resourceManager.getResource(id)
                .orElseThrow(() -> new FileNotFoundException(String.valueOf(id)));
        try (InputStream stream = resource.open()) {
            return new TextureContents(NativeImage.read(stream), false);
        }
    }
}
