// Stand-in for Minecraft's EntityTickList: the entities a level ticks, by id.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final Int2ObjectMap<Entity> active = new Int2ObjectLinkedOpenHashMap<>();

    public void add(Entity entity) {
        active.put(entity.getId(), entity);
    }

    public void remove(Entity entity) {
        active.remove(entity.getId(), entity);
    }
}
