/*
 * Parses keyframe clips from a JSON tree into compact parallel arrays and samples them additively
 * into a BonePose. load wraps a stream in a UTF-8 reader and hands the parsed root to loadAll,
 * which builds one instance per entry under the object named by stringConstant3(), keyed by the
 * text after the last dot. parseBone resolves each bone through ModelRig.boneIndex, maps each
 * channel key to 0, 1 or 2, and flattens each track into tick times plus three doubles per key.
 * apply finds the keys around a time, interpolates linearly and adds the weighted result into the
 * pose. Text and int constants come from accessors that link a value once and cache it, or its
 * error, in a shared AtomicReferenceArray.
 */
package cyou.rimuru.mrityu.boss.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class    III1 {
    /**
     * The four track arrays are parallel: for track k, boneIds[k] and channels[k] name the target,
     * keyTimes[k] holds ascending tick times, and keyValues[k] holds three doubles per key, so its
     * length is 3 * keyTimes[k].length.
     */
    private final int[]      boneIds;
    private final int[]      channels;
    private final int[][]    keyTimes;
    private final double[][] keyValues;
    /**
     * Distinct bone ids in first-appearance order, e.g. boneIds {4, 4, 7, 4} gives {4, 7}.
     */
    private final int[]      uniqueBones;

    public final String  name;
    /**
     * Clip length in ticks, rounded from seconds times 20.
     */
    public final int     period;
    /**
     * When true and period is positive, apply folds the time into [0, period) before sampling.
     */
    public final boolean wrap;

    private III1(final String name, final int period, final boolean wrap,
                 final int[] boneIds, final int[] channels,
                 final int[][] keyTimes, final double[][] keyValues) {
        this.name      = name;
        this.period      = period;
        this.wrap      = wrap;
        this.boneIds   = boneIds;
        this.channels  = channels;
        this.keyTimes  = keyTimes;
        this.keyValues = keyValues;
        this.uniqueBones = Arrays.stream(boneIds).distinct().toArray();
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this instance.
     */
    public int[] do_() { return this.uniqueBones; }

    public static Map<String, III1> load(final ModelRig bones,
                                         final InputStream stream)
                                         throws IOException {
        // Closing the reader at the end of the try also closes the given stream.
        try (Reader r = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return loadAll(bones, JsonParser.parseReader(r).getAsJsonObject());
        }
    }

    public static Map<String, III1> loadAll(final ModelRig bones,
                                            final JsonObject root) {
        final Map<String, III1> out = new LinkedHashMap<>();
        // If the root lacks this key, getAsJsonObject yields null and the entrySet call below
        // throws a NullPointerException.
        final JsonObject anims = root.getAsJsonObject(stringConstant3());
        for (final Map.Entry<String, JsonElement> e : anims.entrySet()) {
            final String full = e.getKey();
            // Keeps only the part after the last dot, e.g. "a.b.walk" becomes "walk"; a key with
            // no dot is used whole. Two keys with the same short name leave the later clip in the
            // earlier key's position.
            final String name = full.substring(full.lastIndexOf('.') + 1);
            out.put(name, parseBone(bones, name,
                e.getValue().getAsJsonObject()));
        }
        return out;
    }

    private static III1 parseBone(final ModelRig bones,
                                   final String name,
                                   final JsonObject m) {
        // seconds are converted to ticks (20 per second)
        final int period = (int) Math.round(
                m.get(stringConstant4()).getAsDouble() * 20.0);
        // wrap stays false when the key from stringConstant5() is absent.
        final boolean wrap = m.has(stringConstant5())
            && m.get(stringConstant6()).getAsBoolean();

        // Entry k of taskMB, allTimes and allVals describes the same track, so the three lists
        // must grow together.
        final List<int[]> taskMB   = new ArrayList<>();
        final List<int[]> allTimes = new ArrayList<>();
        final List<double[]> allVals = new ArrayList<>();

        final JsonObject bonesObj = m.getAsJsonObject(stringConstant7());
        for (final Map.Entry<String, JsonElement> be : bonesObj.entrySet()) {
            // The index is used unchecked; apply multiplies it by 3 to address the pose arrays, so
            // it must fit those arrays.
            final int id = bones.boneIndex(be.getKey());
            final JsonObject channels = be.getValue().getAsJsonObject();
            for (final Map.Entry<String, JsonElement> ce : channels.entrySet()) {
                final String key = ce.getKey();
                // channel names are matched by hash first, as a string switch would
                int ch = -1;
                // Channel 0 ends up in pose.rotation, 1 in pose.position and 2 in pose.scale; any
                // other key leaves ch at -1.
                switch (key.hashCode()) {
                    case -40300674:
                        if (key.equals(stringConstant8())) {
                            ch = 0;
                        }
                        break;
                    case 109250890:
                        if (key.equals(stringConstant9())) {
                            ch = 2;
                        }
                        break;
                    case 747804969:
                        if (key.equals(stringConstant10())) {
                            ch = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (ch < 0) {
                    // The message joins the clip name, bone name and the rejected channel key.
                    throw new IllegalArgumentException(
                        name + stringConstant12() + be.getKey()
                        + stringConstant11() + ce.getKey());
                }
                // Sorting by tick also merges keys that round to one tick: "0.51" and "0.52" both
                // become tick 10, and the one parsed later wins.
                final TreeMap<Integer, double[]> sorted = new TreeMap<>();
                final JsonElement vv = ce.getValue();
                if (vv.isJsonObject()) {
                    for (final var kf : vv.getAsJsonObject().entrySet()) {
                        final int t = (int) Math.round(
                            Double.parseDouble(kf.getKey()) * 20.0);
                        sorted.put(t, parseVector(kf.getValue(), ch));
                    }
                } else {
                    // A bare value is a constant track with a single key at tick 0.
                    sorted.put(0, parseVector(vv, ch));
                }
                final int n = sorted.size();
                final int[]    ts = new int[n];
                // Key i occupies vs[3i] to vs[3i + 2], e.g. two keys fill six doubles.
                final double[] vs = new double[n * 3];
                int i = 0;
                for (final var kf : sorted.entrySet()) {
                    ts[i] = kf.getKey();
                    System.arraycopy(kf.getValue(), 0, vs, i * 3, 3);
                    i++;
                }
                taskMB.add(new int[] { id, ch });
                allTimes.add(ts);
                allVals.add(vs);
            }
        }

        // A bone with no channels adds no tracks; a clip with no bones gets empty arrays, and
        // apply then changes nothing.
        final int total = taskMB.size();
        final int[] boneArr = new int[total];
        final int[] chArr   = new int[total];
        for (int k = 0; k < total; k++) {
            boneArr[k] = taskMB.get(k)[0];
            chArr[k]   = taskMB.get(k)[1];
        }
        return new III1(name, period, wrap, boneArr, chArr,
                        allTimes.toArray(new int[0][]),
                        allVals.toArray(new double[0][]));
    }

    /**
     * An array needs at least three elements, and elements past the third are ignored; a single
     * number is copied to all three axes, e.g. 2 becomes {2, 2, 2}.
     */
    private static double[] parseVector(final JsonElement v, final int channel) {
        if (v.isJsonArray()) {
            final JsonArray a = v.getAsJsonArray();
            return new double[] {
                a.get(0).getAsDouble(),
                a.get(1).getAsDouble(),
                a.get(2).getAsDouble()
            };
        }
        if (v.isJsonPrimitive()) {
            final double s = v.getAsDouble();
            return new double[] { s, s, s };
        }
        // Any other JSON form, such as an object or null, is rejected with the element in the
        // message.
        throw new IllegalArgumentException(stringConstant13() + v);
    }

    /**
     * Time is in ticks, the unit of keyTimes. Results are added onto the pose rather than
     * assigned, so several clips can be layered with their own weights and the caller must reset
     * the pose between frames.
     */
    public void apply(final double time, final double weight,
                      final BonePose pose) {
        double t = time;
        if (this.wrap && this.period > 0) {
            // Java's remainder keeps the sign of the dividend, hence the fix-up: with period 40, t
            // = -5 gives -5 and then 35, while t = 95 gives 15. A clip without wrap keeps the raw
            // time and is clamped per track below.
            t %= this.period;
            if (t < 0) t += this.period;
        }
        for (int k = 0; k < this.boneIds.length; k++) {
            final int[]    times = this.keyTimes[k];
            final double[] vals  = this.keyValues[k];
            final int n = times.length;

            int    i;
            double w1;
            // Before the first key or with a single key the track holds its first value; past the
            // last key it holds the last one, in both cases with no blending.
            if (n == 1 || t <= times[0]) {
                i  = 0;
                w1 = 0;
            } else if (t >= times[n - 1]) {
                i  = n - 1;
                w1 = 0;
            } else {
                // binary search for the keyframe pair around t
                int lo = 0, hi = n - 1;
                // Keeps times[lo] <= t < times[hi] and stops once they are adjacent. With times
                // {0, 10, 30} and t = 20: lo 0, hi 2, mid 1 moves lo to 1, leaving w1 = (20 - 10)
                // / (30 - 10) = 0.5.
                while (hi - lo > 1) {
                    final int mid = (lo + hi) >>> 1;
                    if (times[mid] <= t) lo = mid;
                    else hi = mid;
                }
                i  = lo;
                w1 = (t - times[lo]) / (double) (times[hi] - times[lo]);
            }

            // The pose arrays hold three slots per bone, so bone id 5 starts at slot 15.
            final int b = this.boneIds[k] * 3;
            for (int axis = 0; axis < 3; axis++) {
                double v = vals[i * 3 + axis];
                // w1 is zero in both clamped cases, so key i + 1 is read only when a later key
                // exists.
                if (w1 > 0) {
                    final double far = vals[(i + 1) * 3 + axis];
                    // Linear blend toward the next key, e.g. v 2, far 6, w1 0.5 gives 4.
                    v += (far - v) * w1;
                }
                final double weighted = v * weight;
                switch (this.channels[k]) {
                    case 0  -> pose.rotation[b + axis] += weighted;
                    case 1  -> pose.position[b + axis] += weighted;
                    // Scale adds its offset from 1, so a value of 1 adds nothing; v 1.5 at weight
                    // 0.5 adds 0.25.
                    default ->
                        pose.scale[b + axis] += (v - 1.0) * weight;
                }
            }
        }
    }

    /**
     * Set at class initialization from the linked int constants; apply compares channels against
     * the literals 0, 1 and 2, not these fields.
     */
    public static final int CHANNEL_A = intConstant0();

    public static final int CHANNEL_B = intConstant1();

    public static final int CHANNEL_C = intConstant2();

    // decodes a constant from its scrambled string form
    private static Object p(final MethodHandles.Lookup caller, final String name, final Class<?> type, final String data) {
        // The seed mixes the caller class name and the constant name, then a linear congruential
        // step per character XORs the high 16 bits into each char, so the same data yields
        // different text under another name or class.
        int seed = (caller.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x6F4281;
        final char[] raw = data.toCharArray();
        for (int i = 0; i < raw.length; i++) {
            seed = seed * 1103515245 + 12345;
            raw[i] ^= (char) (seed >>> 16);
        }
        // A long packs the first four chars as 16-bit groups from high to low, and an int the
        // first two, so data must be at least that long; any other type returns the interned
        // string.
        if (type == long.class) {
            return ((long) raw[0] << 48) | ((long) raw[1] << 32)
                 | ((long) raw[2] << 16) |  (long) raw[3];
        }
        if (type == int.class) {
            return (raw[0] << 16) | raw[1];
        }
        return new String(raw).intern();
    }

    /**
     * Cell 1 caches the lookup result; a reflective failure becomes a LinkageError and is cached,
     * so every later call rethrows that same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(III1.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (final LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches p's parameters: lookup, constant name, requested type and data string, returning
        // Object.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each accessor owns one cell: ints use 0, 2 and 3, strings 4 to 14 and the bootstrap handle
     * 1, which fits the fifteen slots of Linkage.cells.
     */
    private static int intConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Only LinkageError is caught, which includes the BootstrapMethodError that
                // constant throws, so a failed link is cached as well.
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(7, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(8, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(9, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(10, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(11, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(12, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(13, null, failure);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (final LinkageError failure) {
                linked = Linkage.keep(14, null, failure);
            }
        }
        return (String) linked.get();
    }

    /**
     * Holds either a linked value or the error that linking raised, shared across threads through
     * the cells array.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // If two threads race, both may compute a result but only the first compareAndSet
            // stores it, and both return the stored one, so every caller sees one outcome per
            // cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call rather than recomputed.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals the third
         * argument; Errors pass through and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object made = bootstrap.invokeWithArguments(parameters);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
                return made;
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the requested type makes a value that
                // does not convert to that type fail with an exception wrapped below.
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (final Error fatal) {
                throw fatal;
            } catch (final Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            // A LinkageError cause is reused as is; otherwise later instanceof checks override the
            // default, e.g. NoSuchMethodException becomes NoSuchMethodError caused by the original
            // exception.
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
