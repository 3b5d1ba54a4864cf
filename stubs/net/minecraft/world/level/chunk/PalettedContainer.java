// Stand-in for Minecraft's PalettedContainer: 16x16x16 values, kept as one value until a second appears.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private static final int SIZE = 4096;

    private final T uniform;
    private Object[] values;

    public PalettedContainer(T value) {
        this.uniform = value;
    }

    private PalettedContainer(T uniform, Object[] values) {
        this.uniform = uniform;
        this.values = values;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return values == null ? uniform : (T) values[index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (values == null) {
            if (value == uniform) {
                return uniform;
            }
            values = new Object[SIZE];
            Arrays.fill(values, uniform);
        }
        int index = index(x, y, z);
        T previous = (T) values[index];
        values[index] = value;
        return previous;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        return getAndSet(x, y, z, value);
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(uniform, values == null ? null : values.clone());
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) {
            return predicate.test(uniform);
        }
        for (Object value : palette().keySet()) {
            if (predicate.test((T) value)) {
                return true;
            }
        }
        return false;
    }

    // The distinct values, each with how often it occurs.
    Map<Object, Integer> palette() {
        Map<Object, Integer> counts = new IdentityHashMap<>();
        if (values == null) {
            counts.put(uniform, SIZE);
        } else {
            for (Object value : values) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        return counts;
    }

    // Bytes of this container as a palette (4 bytes a value) plus packed indices (at least 4 bits each).
    public int getSerializedSize() {
        int distinct = palette().size();
        int bits = distinct <= 1 ? 0 : Math.max(4, 32 - Integer.numberOfLeadingZeros(distinct - 1));
        // Minecraft writes palette ids as VarInts, packs indices into whole longs and switches to
        // global ids above a bit limit, so its byte counts differ from this formula.
        return 1 + 4 * distinct + SIZE * bits / 8;
    }
}
