// Stand-in for Minecraft's EntityLookup: a level's entities by numeric id and by UUID.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class EntityLookup<T extends Entity> {
    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, T> byUuid = new HashMap<>();

    // False (and nothing added) when an entity with the same UUID is already here.
    public boolean add(T entity) {
        if (byUuid.putIfAbsent(entity.getUUID(), entity) != null) {
            return false;
        }
        byId.put(entity.getId(), entity);
        return true;
    }

    public void remove(T entity) {
        byId.remove(entity.getId(), entity);
        byUuid.remove(entity.getUUID(), entity);
    }

    public T getEntity(int id) {
        return byId.get(id);
    }

    public T getEntity(UUID uuid) {
        return byUuid.get(uuid);
    }

    public Iterable<T> getAllEntities() {
        return byId.values();
    }

    public int count() {
        return byId.size();
    }
}
