// Stand-in for Minecraft's EntityType: an entity kind with its size and registry name.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", 0.5F, 0.5F);
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);

    /**
     * Only a size is kept, whereas Minecraft's types are built with a factory, spawn category and
     * eye height.
     */
    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<T>(width, height));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** The stand-in has no entity factories, so no entity is created from saved data. */
    public static Optional<Entity> create(TagValueInput input, Level level, EntitySpawnRequest request) {
        return Optional.empty();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        Identifier key = getKey(this);
        return key == null ? "entity.unregistered" : "entity." + key.toLanguageKey();
    }
}
