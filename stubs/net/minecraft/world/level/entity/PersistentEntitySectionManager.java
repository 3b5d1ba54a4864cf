// Stand-in for Minecraft's PersistentEntitySectionManager: a server level's entities, by id/UUID and by section.
package net.minecraft.world.level.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

public class PersistentEntitySectionManager<T extends Entity> {
    private final Set<UUID> knownUuids = new HashSet<>();
    private final EntityLookup<T> visibleEntityStorage;
    private final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();

    public PersistentEntitySectionManager(EntityLookup<T> visibleEntityStorage) {
        this.visibleEntityStorage = visibleEntityStorage;
    }

    // Adds the entity unless its UUID is already known; it is filed under the section it stands in (the stand-in
    // does not move it to another section when it moves).
    public boolean addNewEntity(T entity) {
        if (!knownUuids.add(entity.getUUID())) {
            return false;
        }
        visibleEntityStorage.add(entity);
        sectionStorage.getOrCreateSection(sectionKey(entity)).add(entity);
        return true;
    }

    // The entity leaves the lookup and its section; its UUID is free again.
    public void removeEntity(T entity) {
        knownUuids.remove(entity.getUUID());
        visibleEntityStorage.remove(entity);
        sectionStorage.remove(entity);
    }

    private static long sectionKey(Entity entity) {
        return SectionPos.asLong(entity.getBlockX() >> 4, ((int) Math.floor(entity.getY())) >> 4, entity.getBlockZ() >> 4);
    }
}
