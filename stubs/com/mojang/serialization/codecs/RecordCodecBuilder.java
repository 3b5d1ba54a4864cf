// Stand-in for DataFixerUpper's RecordCodecBuilder: one field of a record (its MapCodec and getter);
// create(...) groups fields and a constructor into a codec that writes them as one map node.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec.codec();
    }

    /**
     * Only groups of one, three or five fields exist here, whereas DataFixerUpper's Instance
     * offers group for every count from one to sixteen. The instance argument that each group's
     * apply takes is ignored.
     */
    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> Group1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new Group1<>(f1);
        }

        public <F1, F2, F3> Group3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new Group3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4, F5> Group5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1,
                RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5) {
            return new Group5<>(f1, f2, f3, f4, f5);
        }
    }

    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    public record Group1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return asRecord(List.of(f1), values -> constructor.apply((F1) values[0]));
        }
    }

    public record Group3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            return asRecord(List.of(f1, f2, f3), values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2]));
        }
    }

    public record Group5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            return asRecord(List.of(f1, f2, f3, f4, f5), values -> constructor.apply(
                    (F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4]));
        }
    }

    /** The whole record as one field: each field writes its entries, and decoding feeds them to the constructor. */
    private static <O> RecordCodecBuilder<O, O> asRecord(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> into) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> result = field.encodeFrom(input, ops, into);
                    if (result.isError()) {
                        return result;
                    }
                }
                return DataResult.success(into);
            }

            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> entries) {
                Object[] values = new Object[fields.size()];
                for (int index = 0; index < values.length; index++) {
                    // Decoding stops at the first field that fails and returns only that field's
                    // error. DataFixerUpper's record codecs instead combine the errors of every
                    // failing field.
                    DataResult<?> result = fields.get(index).codec.decode(ops, entries);
                    if (result.isError()) {
                        return result.map(unused -> null);
                    }
                    values[index] = result.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }
        };
        return new RecordCodecBuilder<>(codec, Function.identity());
    }

    private <T> DataResult<Map<String, T>> encodeFrom(O record, DynamicOps<T> ops, Map<String, T> into) {
        return codec.encode(getter.apply(record), ops, into);
    }
}
