// Stand-in for Minecraft's EntitySection: the entities inside one 16-block cube.
package net.minecraft.world.level.entity;

import net.minecraft.util.ClassInstanceMultiMap;

public class EntitySection<T> {
    private final ClassInstanceMultiMap<T> storage = new ClassInstanceMultiMap<>();

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }
}
