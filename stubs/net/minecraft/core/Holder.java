// Stand-in for Minecraft's Holder: a value, and a registry entry that holds one under its key. Tags come from
// data packs in the game; the stand-in has none.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    // A value held outside any registry has no key and no tags.
    default boolean is(ResourceKey<T> key) {
        return false;
    }

    default boolean is(TagKey<T> tag) {
        return false;
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(ResourceKey<T> key) {
            return this.key.equals(key);
        }
    }
}
