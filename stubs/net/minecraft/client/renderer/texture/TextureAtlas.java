// Stand-in for Minecraft's TextureAtlas: keeps its sprites by name; an unknown name gets the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missingSprite;

    public TextureAtlas(Identifier location) {
        this.missingSprite = new TextureAtlasSprite(location,
                new SpriteContents(Identifier.withDefaultNamespace("missingno"), 16, 16), 0.0F, 1.0F, 0.0F, 1.0F);
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missingSprite);
    }
}
