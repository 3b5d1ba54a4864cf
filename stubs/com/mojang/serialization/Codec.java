// Stand-in for DataFixerUpper's Codec: encodes a value into a tree through a DynamicOps and parses it back.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double input) {
            return DataResult.success(ops.createDouble(input));
        }

        @Override
        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    /** The buffer's remaining bytes; parsing gives a fresh buffer over a copy. */
    Codec<ByteBuffer> BYTE_BUFFER = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ByteBuffer input) {
            return DataResult.success(ops.createByteList(input.duplicate()));
        }

        @Override
        public <T> DataResult<ByteBuffer> parse(DynamicOps<T> ops, T input) {
            return ops.getByteBuffer(input);
        }
    };

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> result = self.encodeStart(ops, element);
                    if (result.isError()) {
                        return result;
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                // Parsing stops at the first element that fails, while DataFixerUpper's list codec
                // decodes the rest as well and reports all failures with a partial result.
                return ops.getList(input).flatMap(entries -> {
                    List<A> decoded = new ArrayList<>();
                    for (T entry : entries) {
                        DataResult<A> result = self.parse(ops, entry);
                        if (result.isError()) {
                            return result.map(element -> decoded);
                        }
                        decoded.add(result.getOrThrow());
                    }
                    return DataResult.success(decoded);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }

    /** A map node; each key is encoded by keyCodec and must come out as a string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> encoded = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    // Keys must encode to strings here; DataFixerUpper's map codec hands encoded
                    // keys to the DynamicOps as nodes and leaves it to the format to accept or
                    // refuse them.
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    if (key.isError()) {
                        return key.map(unused -> null);
                    }
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (value.isError()) {
                        return value;
                    }
                    encoded.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(encoded));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> decoded = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        // Each key is rebuilt as a string node before keyCodec parses it, where
                        // DataFixerUpper passes the key node from the map unchanged.
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        // The first failing key or value ends parsing; DataFixerUpper skips failed
                        // entries, keeps decoding and returns an error carrying the entries it did
                        // read.
                        if (key.isError()) {
                            return key.map(unused -> decoded);
                        }
                        DataResult<V> value = valueCodec.parse(ops, entry.getValue());
                        if (value.isError()) {
                            return value.map(unused -> decoded);
                        }
                        decoded.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(decoded);
                });
            }
        };
    }
}
