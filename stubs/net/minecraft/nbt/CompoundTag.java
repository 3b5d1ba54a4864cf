// Stand-in for Minecraft's CompoundTag: named tags, kept in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, while Minecraft's CompoundTag uses a HashMap, so its key order is not
     * defined.
     */
    private final Map<String, Tag> entries = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return entries.put(key, tag);
    }

    public void putShort(String key, short value) {
        entries.put(key, new ShortTag(value));
    }

    public void putInt(String key, int value) {
        entries.put(key, new IntTag(value));
    }

    public void putFloat(String key, float value) {
        entries.put(key, new FloatTag(value));
    }

    public void putString(String key, String value) {
        entries.put(key, new StringTag(value));
    }

    public Tag get(String key) {
        return entries.get(key);
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public int getIntOr(String key, int fallback) {
        return entries.get(key) instanceof NumericTag number ? number.box().intValue() : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return entries.get(key) instanceof NumericTag number ? number.box().floatValue() : fallback;
    }

    public Optional<ListTag> getList(String key) {
        return entries.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        entries.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }
}
