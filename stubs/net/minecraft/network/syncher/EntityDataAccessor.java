// Stand-in for Minecraft's EntityDataAccessor: the slot of one value in an entity's synched data.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    public final int id;

    public EntityDataAccessor(int id) {
        this.id = id;
    }
}
