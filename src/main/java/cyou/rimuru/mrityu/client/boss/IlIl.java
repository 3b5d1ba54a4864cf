package cyou.rimuru.mrityu.client.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * Shared client state for the control-shuffle effect: the time window during
 * which movement keys are remapped, plus the input transform helpers.
 */
public final class IlIl {

    // Direction transform modes used by transform().
    public static final int MODE_NEGATE_BOTH = 0;
    public static final int MODE_SWAP = 1;
    public static final int MODE_NEGATE_X = 2;
    public static final int MODE_NEGATE_Y = 3;
    public static final int MODE_ROTATE = 4;      // rotates by `angle`

    // Key indices in forward/left/backward/right order.
    private static final int WK = 0;
    private static final int AK = 1;
    private static final int SK = 2;
    private static final int DK = 3;

    private static final int[] keyMap = {WK, AK, SK, DK};

    private static long endMillis;
    private static long startMillis;
    private static long durationMillis;
    private static int mode;
    private static double angle;
    static boolean enabled;

    private IlIl() {
    }

    /**
     * Loads the shuffle effect.
     *
     * @param keyMap packed 2-bit targets: bits 2i..2i+1 = logical key that physical key i is mapped to.
     * @param angle  rotation angle (radians), only meaningful for {@link #MODE_ROTATE}.
     */
    public static void start(int durationUnits, boolean enabled, int keyMap, int mode, double angle) {
        startMillis = Util.getMillis();
        durationMillis = durationUnits * unitMillis();
        endMillis = startMillis + durationMillis;
        for (int i = 0; i < 4; i++) {
            IlIl.keyMap[i] = (keyMap >> (i * 2)) & 0b11;
        }
        IlIl.mode = mode;
        IlIl.angle = angle;
        IlIl.enabled = enabled;
    }

    /** Ends the effect immediately. */
    public static void cancel() {
        endMillis = 0L;
    }

    public static boolean isRunning() {
        return Util.getMillis() < endMillis;
    }

    /** Fraction of the effect still remaining (1.0 at the start, 0.0 at the end). */
    public static float remainingFraction() {
        long now = Util.getMillis();
        if (now >= endMillis) {
            return 0f;
        }
        return (endMillis - now) / (float) Math.max(durationMillis, 1L);
    }

    public static float remainingSeconds() {
        return Math.max(0, endMillis - Util.getMillis()) / 1000f;
    }

    public static long elapsedMillis() {
        return Util.getMillis() - startMillis;
    }

    public static long durationMillis() {
        return durationMillis;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** The 2-bit key map packed into a single int (bits 2i..2i+1 = physical key i -> target). */
    public static int packKeyMap() {
        int packed = 0;
        for (int i = 0; i < 4; i++) {
            packed |= (keyMap[i] & 0b11) << (i * 2);
        }
        return packed;
    }

    /** Logical key that physical key {@code physicalKey} (0=W,1=A,2=S,3=D) is mapped to. */
    public static int keyMapAt(int physicalKey) {
        return keyMap[physicalKey];
    }

    public static int mode() {
        return mode;
    }

    /** Remaps a raw key state to logical input. */
    public static Input remapInput(Input input) {
        final boolean[] physical = {input.forward(), input.left(), input.backward(), input.right()};
        final boolean[] logical = new boolean[4];
        for (int key = 0; key < 4; key++) {
            if (physical[key]) {
                logical[keyMap[key]] = true;
            }
        }

        return new Input(logical[WK], logical[SK], logical[AK], logical[DK],
                input.jump(), input.shift(), input.sprint());
    }

    /** Normalized movement vector derived from the key state. */
    public static Vec2 movementVector(Input input) {
        float side = input.left() == input.right() ? 0f : input.left() ? 1f : -1f;
        float forward = input.forward() == input.backward() ? 0f : input.forward() ? 1f : -1f;
        return new Vec2(side, forward).normalized();
    }

    /**
     * Transforms an input direction <code>(a, b)</code> per the mode:
     *   0 NEGATE_BOTH: (-a, -b)   180 deg
     *   1 SWAP:        (b, a)
     *   2 NEGATE_X:    (-a, b)    horizontal mirror
     *   3 NEGATE_Y:    (a, -b)    vertical mirror
     *   4 ROTATE:      rotate (a, b) by <code>angle</code>
     */
    public static double[] transform(double a, double b) {
        return switch (mode) {
            case MODE_NEGATE_BOTH -> new double[]{-a, -b};
            case MODE_SWAP -> new double[]{b, a};
            case MODE_NEGATE_X -> new double[]{-a, b};
            case MODE_NEGATE_Y -> new double[]{a, -b};
            default -> {
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                yield new double[]{a * cos - b * sin, a * sin + b * cos};
            }
        };
    }

    /** Decodes an encoded constant, keyed by the caller class and the constant's name. */
    private static Object Mx(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x30651433;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /** Milliseconds per "unit"; {@link IlIl#start} multiplies it by its duration unit count. */
    private static long unitMillis() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlIl.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches each resolved constant, or the error raised while resolving it. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
