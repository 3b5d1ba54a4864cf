// Stand-in for Minecraft's SpriteContents: a sprite's name, size and the metadata sections read with it.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.resources.metadata.MetadataSectionType;
import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final Map<MetadataSectionType<?>, Object> additionalMetadata = new HashMap<>();

    public SpriteContents(Identifier name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getAdditionalMetadata(MetadataSectionType<T> type) {
        // Always empty here, because nothing fills the map; Minecraft's sprite returns sections
        // read from its metadata file.
        return Optional.ofNullable((T) additionalMetadata.get(type));
    }
}
