// Stand-in for Minecraft's TextureManager: keeps textures by id and loads them from the resource manager.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** The texture registered under id; an unknown id is loaded as a SimpleTexture first. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = byPath.get(id);
        if (texture == null) {
            SimpleTexture simple = new SimpleTexture(id);
            registerAndLoad(id, simple);
            texture = simple;
        }
        return texture;
    }

    /** Registers the texture and loads its contents; a missing or unreadable resource leaves it empty. */
    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
        try {
            texture.apply(texture.loadContents(resourceManager));
        } catch (IOException e) {
            texture.close();
        }
    }
}
