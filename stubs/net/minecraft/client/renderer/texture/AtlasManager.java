// Stand-in for Minecraft's AtlasManager: keeps the texture atlases by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public AtlasManager(Identifier... atlasIds) {
        for (Identifier id : atlasIds) {
            // Atlases start empty here, so every lookup gives the missing sprite; Minecraft
            // stitches resource sprites into them.
            atlases.put(id, new TextureAtlas(id));
        }
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) {
            throw new IllegalArgumentException("Invalid atlas id: " + id);
        }
        return atlas;
    }
}
