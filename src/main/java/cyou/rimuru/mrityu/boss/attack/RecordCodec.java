/*
 * Encodes Shape records to a flat int array and back through reflection over record components,
 * sharing one cursor across nested reads. do_ writes the subclass index and then each component
 * through writeValue; any false result from writeValue makes the whole encoding null. do__2
 * reverses this through readValue and the canonical constructor, turning any read or reflection
 * failure into null. Doubles and coordinates pass through float precision, nested Shapes carry a
 * length prefix so they can be sliced out, and a mask and two exception messages come from the
 * Linkage constant cache.
 */
package cyou.rimuru.mrityu.boss.attack;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Flattens Shape records into an int[] and back by walking their
 * RecordComponent accessors in declaration order. The first int is the
 * index of the record's class among Shape's permitted subclasses.
 */
public final class RecordCodec {

    /**
     * Position 0 of every encoding indexes this array, so stored encodings stay valid only while
     * Shape's permits order is unchanged.
     */
    private static final Class<?>[] subclasses = Shape.class.getPermittedSubclasses();

    private RecordCodec() {
    }

    /**
     * Returns null when record is null, its class is not in subclasses, a component cannot be
     * encoded, or an accessor call fails. Example: a subclass at index 2 with components (int 5,
     * boolean true) encodes as [2, 5, 1].
     */
    public static int[] do_(final Shape record) {
        if (record == null)
            return null;

        int classIndex = -1;
        for (int i = 0; i < subclasses.length; i++) {
            if (subclasses[i] == record.getClass())
                classIndex = i;
        }
        if (classIndex < 0)
            return null;

        final IntArrayList out = new IntArrayList();
        out.add(classIndex);
        try {
            // Declaration order is the only thing tying values to components, since the encoding
            // carries no tags.
            for (final RecordComponent c : record.getClass().getRecordComponents()) {
                if (!writeValue(out, c.getType(), c.getAccessor().invoke(record)))
                    return null;
            }
        } catch (final ReflectiveOperationException e) {
            return null;
        }
        return out.toIntArray();
    }

    public static Shape do__2(final int[] data) {
        // Also returns null below when the indexed class is not a record. Ints left over after the
        // last component are not checked.
        if (data == null || data.length == 0 || data[0] < 0 || data[0] >= subclasses.length)
            return null;

        final Class<?> clazz = subclasses[data[0]];
        final RecordComponent[] components = clazz.getRecordComponents();
        if (components == null)
            return null;

        final Object[] args = new Object[components.length];
        final Class<?>[] types = new Class<?>[components.length];
        // A one-element array acts as a mutable cursor, so nested readValue calls advance the same
        // position.
        final int[] pos = { 1 };
        try {
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                args[i] = readValue(data, pos, types[i]);
            }
            // The component types in order are the canonical constructor's parameter list, which
            // is how getDeclaredConstructor finds it.
            return (Shape) clazz.getDeclaredConstructor(types).newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException covers malformed input reading past the end
            // of the array.
            return null;
        }
    }

    // Doubles are stored as the bits of their float-rounded value.
    private static int floatToBits(final double value) {
        // Example: 0.1 is stored as the bits of 0.1f and comes back as about 0.10000000149, so
        // double values do not round-trip exactly.
        return Float.floatToIntBits((float) value);
    }

    private static double floatFromBits(final int bits) {
        // Widening the float back to double is exact; only the earlier narrowing loses precision.
        return Float.intBitsToFloat(bits);
    }

    // Appends the encoded value; false when it cannot be encoded.
    private static boolean writeValue(final IntArrayList out, final Class<?> type, final Object value) {
        if (type == int.class) {
            // Primitive component values arrive boxed from the accessor and are unboxed by these
            // casts.
            out.add((Integer) value);
        } else if (type == double.class) {
            out.add(floatToBits((Double) value));
        } else if (type == float.class) {
            out.add(floatToBits((Float) value));
        } else if (type == boolean.class) {
            out.add((Boolean) value ? 1 : 0);
        } else if (type == Vec3.class) {
            final Vec3 v = (Vec3) value;
            // A 0 or 1 presence flag comes first, so a null Vec3 costs one int and a present one
            // costs four.
            out.add(v == null ? 0 : 1);
            if (v != null) {
                out.add(floatToBits(v.x));
                out.add(floatToBits(v.y));
                out.add(floatToBits(v.z));
            }
        } else if (type == long.class) {
            // Longs are stored as two int halves, low half first.
            final long v = (Long) value;
            // Example: 0x0000000100000002 is written as 2, then 1.
            out.add((int) v);
            out.add((int) (v >>> 32));
        } else if (type == float[].class) {
            final float[] a = (float[]) value;
            // Array branches write -1 for null, otherwise the length followed by the elements.
            // float[] keeps raw float bits, so it round-trips exactly.
            out.add(a == null ? -1 : a.length);
            if (a != null)
                for (final float e : a)
                    out.add(Float.floatToIntBits(e));
        } else if (type == double[].class) {
            final double[] a = (double[]) value;
            out.add(a == null ? -1 : a.length);
            if (a != null)
                for (final double e : a)
                    out.add(floatToBits(e));
        } else if (type == int[].class) {
            final int[] a = (int[]) value;
            out.add(a == null ? -1 : a.length);
            // int[] elements are appended unchanged after the length.
            if (a != null)
                out.addElements(out.size(), a);
        } else if (type == Vec3[].class) {
            final Vec3[] a = (Vec3[]) value;
            out.add(a == null ? -1 : a.length);
            if (a != null)
                for (final Vec3 v : a) {
                    // Array elements carry no presence flag, so one null Vec3 makes the whole
                    // record unencodable.
                    if (v == null)
                        return false;
                    out.add(floatToBits(v.x));
                    out.add(floatToBits(v.y));
                    out.add(floatToBits(v.z));
                }
        } else if (type == Shape.class) {
            // The nested value is written as its full encoding, class index included, after its
            // length. A null Shape makes do_ return null, so the encode fails.
            final int[] nested = do_((Shape) value);
            if (nested == null)
                return false;
            out.add(nested.length);
            out.addElements(out.size(), nested);
        } else if (type == Shape[].class) {
            final Shape[] a = (Shape[]) value;
            out.add(a == null ? -1 : a.length);
            if (a != null)
                for (final Shape element : a) {
                    // Each element goes through the Shape branch, so it gets its own length
                    // prefix, and a null element fails the encode.
                    if (!writeValue(out, Shape.class, element))
                        return false;
                }
        } else if (type == List.class) {
            // Only lists whose elements are all IIII_2 can be encoded.
            final List<?> l = (List<?>) value;
            out.add(l == null ? -1 : l.size());
            if (l != null)
                for (final Object element : l) {
                    // Each element costs three ints in the order getX, getZ, for_(), the same
                    // order readValue passes them back to the Cell constructor.
                    if (!(element instanceof cyou.rimuru.mrityu.Il1lI.Grid.Cell spawn))
                        return false;
                    out.add(spawn.getX());
                    out.add(spawn.getZ());
                    out.add(spawn.for_());
                }
        } else {
            // Unknown types fail the encode rather than being skipped, since a skip would shift
            // every later value.
            return false;
        }
        return true;
    }

    private static int readInt(final int[] data, final int[] pos) {
        // Reading past the end throws ArrayIndexOutOfBoundsException, which do__2 catches and
        // turns into null.
        return data[pos[0]++];
    }

    /**
     * Mirrors writeValue branch for branch, reading at pos[0]. A type it does not know throws
     * IllegalArgumentException.
     */
    private static Object readValue(final int[] data, final int[] pos, final Class<?> type) {
        if (type == int.class)
            return readInt(data, pos);
        if (type == double.class)
            return (double) floatFromBits(readInt(data, pos));
        if (type == float.class)
            return (float) floatFromBits(readInt(data, pos));
        if (type == boolean.class)
            return readInt(data, pos) != 0;
        if (type == Vec3.class) {
            // A zero flag means null, and no coordinates follow.
            if (readInt(data, pos) == 0)
                return null;
            return new Vec3(floatFromBits(readInt(data, pos)), floatFromBits(readInt(data, pos)), floatFromBits(readInt(data, pos)));
        }
        if (type == long.class)
            return readInt(data, pos) & constantLong() | ((long) readInt(data, pos) << 32);
        if (type == float[].class) {
            final int len = readInt(data, pos);
            // Any negative length reads as null, matching the -1 written for a null array.
            if (len < 0)
                return null;
            final float[] a = new float[len];
            for (int i = 0; i < len; i++)
                a[i] = Float.intBitsToFloat(readInt(data, pos));
            return a;
        }
        if (type == double[].class) {
            final int len = readInt(data, pos);
            if (len < 0)
                return null;
            final double[] a = new double[len];
            for (int i = 0; i < len; i++)
                a[i] = floatFromBits(readInt(data, pos));
            return a;
        }
        if (type == int[].class) {
            final int len = readInt(data, pos);
            if (len < 0)
                return null;
            final int[] a = new int[len];
            for (int i = 0; i < len; i++)
                a[i] = readInt(data, pos);
            return a;
        }
        if (type == Vec3[].class) {
            final int len = readInt(data, pos);
            if (len < 0)
                return null;
            final Vec3[] a = new Vec3[len];
            for (int i = 0; i < len; i++)
                a[i] = new Vec3(floatFromBits(readInt(data, pos)), floatFromBits(readInt(data, pos)), floatFromBits(readInt(data, pos)));
            return a;
        }
        if (type == Shape.class) {
            final int len = readInt(data, pos);
            // The length prefix bounds the slice, and the cursor jumps past it. copyOfRange throws
            // for a negative length and zero-pads a slice that runs past the end.
            final int[] nested = Arrays.copyOfRange(data, pos[0], pos[0] + len);
            pos[0] += len;
            final Shape re = do__2(nested);
            // An inner null becomes an exception here, so the outer do__2 also returns null
            // instead of building a record with a missing part.
            if (re == null)
                throw new IllegalArgumentException(missingRecordMessage());
            return re;
        }
        if (type == Shape[].class) {
            final int len = readInt(data, pos);
            if (len < 0)
                return null;
            final Shape[] a = new Shape[len];
            // Each element reads its own length prefix through the Shape branch.
            for (int i = 0; i < len; i++)
                a[i] = (Shape) readValue(data, pos, Shape.class);
            return a;
        }
        if (type == List.class) {
            final int len = readInt(data, pos);
            if (len < 0)
                return null;
            final List<cyou.rimuru.mrityu.Il1lI.Grid.Cell> l = new ArrayList<>(len);
            for (int i = 0; i < len; i++)
                l.add(new cyou.rimuru.mrityu.Il1lI.Grid.Cell(readInt(data, pos), readInt(data, pos), readInt(data, pos)));
            return l;
        }
        // The message prefix comes from the Linkage cache, with the type appended.
        throw new IllegalArgumentException(unsupportedTypeMessage() + type);
    }
    /**
     * Same transform as PositionHistory's helper, but with a different fixed value XORed into the
     * seed.
     */
    private static Object xev(final java.lang.invoke.MethodHandles.Lookup caller, final String tag, final Class<?> kind, final String data) {
        int mask = caller.lookupClass().getName().hashCode() * 31 + tag.hashCode() ^ 0x520f2935;
        final char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            mask = mask * 1103515245 + 12345;
            chars[i] ^= (mask >>> 16);
        }
        // A long needs four chars with chars[0] highest; an int needs two.
        if (kind == long.class)
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        if (kind == int.class)
            return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }
    /**
     * Slot 0 of this class's cache holds the mask readValue applies to a long's low half. The
     * bootstrap runs through Linkage.constant with long.class until a value or a LinkageError is
     * stored.
     */
    private static long constantLong() { final cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage linked = cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.cells.get(0); if (linked != null) { return (long) linked.get(); } try { return (long) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(0, cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.constant(cyou.rimuru.mrityu.boss.attack.RecordCodec.handle(), java.lang.invoke.MethodHandles.lookup(), "", (Class<?>) long.class, ""), null).get(); } catch (final LinkageError firstFailure) { return (long) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(0, null, firstFailure).get(); } }

/**
 * Slot 1 caches a static method of this class with the handleType() signature, or the LinkageError
 * that Linkage.failure made from the lookup failure.
 */
private static java.lang.invoke.MethodHandle handle() { final cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage linked = cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.cells.get(1); if (linked != null) { return (java.lang.invoke.MethodHandle) linked.get(); } try { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(cyou.rimuru.mrityu.boss.attack.RecordCodec.class, "", cyou.rimuru.mrityu.boss.attack.RecordCodec.handleType()), null).get(); } catch (final ReflectiveOperationException reflection) { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(1, null, cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.failure(reflection)).get(); } catch (final LinkageError firstFailure) { return (java.lang.invoke.MethodHandle) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(1, null, firstFailure).get(); } }

/**
 * The shape (Lookup, String, Class, String) returning Object matches xev's parameter list.
 */
private static java.lang.invoke.MethodType handleType() { return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class }); }
/**
 * Slot 2 holds the String thrown when a nested Shape fails to decode.
 */
private static String missingRecordMessage() { final cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage linked = cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.cells.get(2); if (linked != null) { return (String) linked.get(); } try { return (String) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(2, cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.constant(cyou.rimuru.mrityu.boss.attack.RecordCodec.handle(), java.lang.invoke.MethodHandles.lookup(), "", (Class<?>) String.class, ""), null).get(); } catch (final LinkageError firstFailure) { return (String) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(2, null, firstFailure).get(); } }

/**
 * Slot 3 holds the String that precedes the type name for an unsupported component type.
 */
private static String unsupportedTypeMessage() { final cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage linked = cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.cells.get(3); if (linked != null) { return (String) linked.get(); } try { return (String) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(3, cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.constant(cyou.rimuru.mrityu.boss.attack.RecordCodec.handle(), java.lang.invoke.MethodHandles.lookup(), "", (Class<?>) String.class, ""), null).get(); } catch (final LinkageError firstFailure) { return (String) cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage.keep(3, null, firstFailure).get(); } }
    /**
     * Four write-once slots, one for each loaded constant or handle. After the first attempt, each
     * slot returns its value or rethrows its stored error on every call.
     */
    @SuppressWarnings("RedundantCast")
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        Linkage(final Object v, final LinkageError e) {
            value = v;
            error = e;
        }
        static cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage keep(final int slot, final Object v, final LinkageError e) {
            // Only an empty slot accepts the new entry, so a losing thread returns the winner's
            // outcome.
            cells.compareAndSet(slot, null, new cyou.rimuru.mrityu.boss.attack.RecordCodec.Linkage(v, e));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Accepts only a CallSite whose target type equals args[2], wrapping non-Error failures in
         * BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; otherwise
                // it fails before being invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }
        /**
         * Checks run in sequence, so the last matching exception type decides which LinkageError
         * is built.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
