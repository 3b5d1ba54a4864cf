// Stand-in for Minecraft's EntitySectionStorage: entity sections keyed by packed section position.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class EntitySectionStorage<T> {
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();

    public EntitySection<T> getOrCreateSection(long sectionKey) {
        return sections.computeIfAbsent(sectionKey, key -> new EntitySection<>());
    }

    // Takes the entity out of whichever section holds it.
    public void remove(T entity) {
        for (EntitySection<T> section : sections.values()) {
            section.remove(entity);
        }
    }
}
