// Stand-in for Minecraft's SavedDataStorage: a level's saved data, one instance per type id, kept in memory.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();

    // The data of the type, made fresh the first time (no save folder is read in the stand-in).
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type.id(), id -> type.constructor().get());
    }

    // No save folder is written in the stand-in.
    public void scheduleSave() {
    }

    public void saveAndJoin() {
    }
}
