// Stand-in for Minecraft's SynchedEntityData: an entity's values that clients see, kept by slot id.
package net.minecraft.network.syncher;

import java.util.Arrays;

/**
 * Values are only stored: unlike the game's class, set marks nothing dirty and tells neither the
 * entity nor any client.
 */
public class SynchedEntityData {
    public DataItem<?>[] itemsById = new DataItem<?>[0];

    public <T> void define(EntityDataAccessor<T> accessor, T value) {
        if (accessor.id >= itemsById.length) {
            itemsById = Arrays.copyOf(itemsById, accessor.id + 1);
        }
        if (itemsById[accessor.id] != null) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.id);
        }
        itemsById[accessor.id] = new DataItem<>(accessor, value);
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        item(accessor).value = value;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id < itemsById.length ? itemsById[accessor.id] : null;
        if (item == null) {
            throw new IllegalArgumentException("No data item with id " + accessor.id);
        }
        return (DataItem<T>) item;
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        public T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }
}
