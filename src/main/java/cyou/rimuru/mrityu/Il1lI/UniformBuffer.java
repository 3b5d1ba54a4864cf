package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

/**
 * A flat uniform buffer of four header vec4s plus room for {@link #MAX_ENTRIES} entry vec4s.
 *
 * <h2>Packing with {@link #channels}</h2>
 * Each entry takes {@code channels} vec4s:
 * <ul>
 *   <li>{@code channels = 1} &mdash; 16 entries, each {@code xyz = position}, {@code w = value}.</li>
 *   <li>{@code channels = 3} &mdash; 5 entries, the first vec4 holding the position and value,
 *       the following ones extra data.</li>
 * </ul>
 *
 * <h2>GC</h2>
 * Both backing arrays are allocated once. {@link #do__7(ScreenEffects, String,
 * cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow, boolean)} copies them into a setup taken from a
 * pool that is reset whenever the frame counter changes, so once warm no new setups are allocated.
 */
public final class UniformBuffer {

    /** Entry cap. */
    public static final int MAX_ENTRIES = 16;

    /** vec4s per entry; the first holds the position. */
    private final int channels;

    /** Four header vec4s; the first float holds the entry count. */
    private final float[] headers = new float[16];

    /** {@link #MAX_ENTRIES} vec4s, shared out as {@link #capacity()} entries of {@link #channels} vec4s. */
    private final float[] entries = new float[MAX_ENTRIES * 4];
    private int count;

    public UniformBuffer() { this(3); }

    /** @param channels vec4s per entry, clamped to 1..{@link #MAX_ENTRIES}. */
    public UniformBuffer(int channels) {
        this.channels = Math.max(1, Math.min(MAX_ENTRIES, channels));
    }

    /** Entries that fit in the buffer. */
    public int capacity() { return MAX_ENTRIES / channels; }

    public int if_() { return count; }

    /** Reset for a new frame's entries. */
    public UniformBuffer begin(IlIl state, float time) {
        count = 0;
        Arrays.fill(headers, 0f);
        Arrays.fill(entries, 0f);

        // headers[0] holds the entry count and is filled in by do__3().
        headers[1] = state.getCurrent() / 20.0f;
        headers[2] = state.randomAt(0);
        headers[3] = time;
        return this;
    }

    /**
     * Claim the next entry. Returns its index, or -1 once full.
     *
     * <p>The four channel values are only stored when an entry has more than one vec4;
     * the first two are divided by 20.
     */
    public int add(Vec3 pos, float w, float channel0, float channel1, float channel2,
            float channel3) {
        if (count >= capacity()) return -1;
        int index = count++;
        headers[0] = count;

        // Positions are stored relative to the origin given by IIIlI.
        Vec3 origin = IIIlI.getCameraPos();
        int off = index * channels * 4;
        entries[off] = (float) (pos.x - origin.x);
        entries[off + 1] = (float) (pos.y - origin.y);
        entries[off + 2] = (float) (pos.z - origin.z);
        entries[off + 3] = w;
        if (channels > 1) {
            entries[off + 4] = channel0 / 20.0f;
            entries[off + 5] = channel1 / 20.0f;
            entries[off + 6] = channel2;
            entries[off + 7] = channel3;
        }

        return index;
    }

    /**
     * Overwrite the raw numbers of entry {@code index}, channel {@code channel}.
     * Out-of-range indices are ignored.
     */
    public void setRaw(int index, int channel, float a, float b, float c, float d) {
        if (index < 0 || index >= count || channel < 0 || channel >= channels) return;
        int off = (index * channels + channel) * 4;
        this.entries[off] = a;
        this.entries[off + 1] = b;
        this.entries[off + 2] = c;
        this.entries[off + 3] = d;
    }

    /** {@link #setRaw} for a world-space position, stored relative to the origin. */
    public void setPosition(int index, int channel, Vec3 pos, float w) {
        Vec3 origin = IIIlI.getCameraPos();
        setRaw(index, channel, (float) (pos.x - origin.x), (float) (pos.y - origin.y),
                (float) (pos.z - origin.z), w);
    }

    /** Overwrite header vec4 1, 2 or 3; vec4 0 is kept for the count and do__2()'s values. */
    public void setHeader(int index, float a, float b, float c, float d) {
        if (index < 1 || index > 3) return;
        int off = index * 4;
        headers[off] = a;
        headers[off + 1] = b;
        headers[off + 2] = c;
        headers[off + 3] = d;
    }

    /** Hand a copy of this buffer to {@code buffer} as a direct pass. */
    public void do__7(ScreenEffects buffer, String passName, cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow group, boolean test) {
        do__8(buffer, passName, group, test, false);
    }

    /** Copy this buffer into a pooled setup and hand it to {@code buffer} under {@code passName}. */
    public void do__8(ScreenEffects buffer, String passName, cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow group, boolean test, boolean after) {
        UniformSetup setup = nextEntry();
        System.arraycopy(headers, 0, setup.matrix, 0, headers.length);
        System.arraycopy(entries, 0, setup.entries, 0, entries.length);
        setup.value = AttackStages.strength(group, test);
        buffer.addPassTo(passName, after, setup);
    }

    /** The low 16 bits of {@code bits}, as a float. */
    public static float lowHalf(int bits) { return bits & 0xFFFF; }

    /** The high 16 bits of {@code bits}, as a float. */
    public static float highHalf(int bits) { return bits >>> 16; }

    // Setups handed out since the frame counter last changed are not reused.
    private static final List<UniformSetup> POOL = new ArrayList<>();
    private static int poolUsed;

    private static long poolFrame = initialPoolFrame();

    /** A free {@link Consumer} for this frame, allocating one if the frame overflows the pool. */
    private static UniformSetup nextEntry() {
        long frame = AttackStages.frameToken();
        if (frame != poolFrame) {
            poolFrame = frame;
            poolUsed = 0;
        }

        if (poolUsed == POOL.size()) {
            POOL.add(new UniformSetup());
        }
        return POOL.get(poolUsed++);
    }

    /** Copies of a flushed buffer's data, applied later as the pass's uniform setup. */
    private static final class UniformSetup implements Consumer<Uniforms> {
        final float[] matrix = new float[16];
        final float[] entries = new float[MAX_ENTRIES * 4];
        float value;

        @Override
        public void accept(Uniforms uniforms) { apply(uniforms); }

        public void apply(Uniforms uniforms) {
            uniforms.f1(valueName(), value);
            uniforms.f4(matrixRow0Name(), matrix[0], matrix[1], matrix[2], matrix[3]);
            uniforms.f4(matrixRow1Name(), matrix[4], matrix[5], matrix[6], matrix[7]);
            uniforms.f4(matrixRow2Name(), matrix[8], matrix[9], matrix[10], matrix[11]);
            uniforms.f4(matrixRow3Name(), matrix[12], matrix[13], matrix[14], matrix[15]);
            uniforms.vec4s(entriesName(), entries);
        }

        /** Bootstrap that decodes the string constants below. */
        @SuppressWarnings("unused")
        private static Object MH(java.lang.invoke.MethodHandles.Lookup l, String n, Class<?> t, String s) {
            int k = (l.lookupClass().getName().hashCode() * 31 + n.hashCode()) ^ 0xcddb4a9d;
            char[] c = s.toCharArray();
            for (int i = 0; i < c.length; i++) {
                k = k * 1103515245 + 12345;
                c[i] ^= (k >>> 16);
            }
            if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
            if (t == int.class) return (c[0] << 16) | c[1];
            return new String(c).intern();
        }

        private static String valueName() {
            Linkage linkage = Linkage.cells.get(2);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(2, null, error);
                }
            }
            return (String) linkage.get();
        }

        private static MethodHandle decodeHandle() {
            Linkage linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(UniformSetup.class, "", decodeType()), null);
                } catch (ReflectiveOperationException error) {
                    linkage = Linkage.keep(3, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linkage = Linkage.keep(3, null, error);
                }
            }
            return (MethodHandle) linkage.get();
        }

        private static MethodType decodeType() {
            Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
            return MethodType.methodType(Object.class, parameterTypes);
        }

        private static String matrixRow0Name() {
            Linkage linkage = Linkage.cells.get(4);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(4, null, error);
                }
            }
            return (String) linkage.get();
        }

        private static String matrixRow1Name() {
            Linkage linkage = Linkage.cells.get(5);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(5, null, error);
                }
            }
            return (String) linkage.get();
        }

        private static String matrixRow2Name() {
            Linkage linkage = Linkage.cells.get(6);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(6, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(6, null, error);
                }
            }
            return (String) linkage.get();
        }

        private static String matrixRow3Name() {
            Linkage linkage = Linkage.cells.get(7);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(7, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(7, null, error);
                }
            }
            return (String) linkage.get();
        }

        private static String entriesName() {
            Linkage linkage = Linkage.cells.get(8);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(8, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(8, null, error);
                }
            }
            return (String) linkage.get();
        }

    }

    /** Bootstrap that decodes the constant below. */
    @SuppressWarnings("unused")
    private static Object Typ(java.lang.invoke.MethodHandles.Lookup l, String n, Class<?> t, String s) {
        int k = (l.lookupClass().getName().hashCode() * 31 + n.hashCode()) ^ 0xc5ab901e;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            k = k * 1103515245 + 12345;
            c[i] ^= (k >>> 16);
        }
        if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
        if (t == int.class) return (c[0] << 16) | c[1];
        return new String(c).intern();
    }

    private static long initialPoolFrame() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (long) linkage.get();
    }

    private static MethodHandle decodeHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(UniformBuffer.class, "", decodeType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, cyou.rimuru.mrityu.Il1lI.UniformBuffer.Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType decodeType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... data) {
            try {
                Object site = bootstrap.invokeWithArguments(data);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(data[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... data) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = bootstrap.invokeWithArguments(data);
                return MethodHandles.identity((Class<?>) data[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
