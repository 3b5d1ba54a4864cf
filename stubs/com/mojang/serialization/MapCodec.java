// Stand-in for DataFixerUpper's MapCodec: encodes a value as named entries of a map node
// (one field, or a whole record), and turns into a Codec with codec().
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /** Writes the value's entries into the map. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries);

    /** One named entry: required when defaultValue is absent, else missing means defaultValue. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                // Every value is written under its name, even one equal to the default.
                // DataFixerUpper's optionalFieldOf with a default instead leaves the entry out
                // when the value equals that default.
                return codec.encodeStart(ops, input).map(encoded -> {
                    into.put(name, encoded);
                    return into;
                });
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries) {
                T entry = entries.get(name);
                if (entry == null) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error("No key " + name);
                }
                return codec.parse(ops, entry);
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> into) {
                return self.encode(from.apply(input), ops, into);
            }

            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> entries) {
                return self.decode(ops, entries).map(to);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> self.decode(ops, entries));
            }
        };
    }
}
