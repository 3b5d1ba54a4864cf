// Stand-in for Minecraft's ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> entries = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return entries.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        entries.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return entries.remove(index);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public double getDoubleOr(int index, double fallback) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag number ? number.box().doubleValue() : fallback;
    }

    public float getFloatOr(int index, float fallback) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag number ? number.box().floatValue() : fallback;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : entries) {
            copy.add(tag.copy());
        }
        return copy;
    }
}
