// Stand-in for Minecraft's ClassInstanceMultiMap: a list of objects, also grouped by their class.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassInstanceMultiMap<T> {
    private final Map<Class<?>, List<T>> byClass = new HashMap<>();
    private final List<T> allInstances = new ArrayList<>();

    public boolean add(T value) {
        // Only the value's exact runtime class gets its own list. The game's map also adds the
        // value to the list of every class it is an instance of.
        byClass.computeIfAbsent(value.getClass(), c -> new ArrayList<>()).add(value);
        return allInstances.add(value);
    }

    public boolean remove(Object value) {
        List<T> sameClass = byClass.get(value.getClass());
        if (sameClass != null) {
            sameClass.remove(value);
        }
        return allInstances.remove(value);
    }
}
