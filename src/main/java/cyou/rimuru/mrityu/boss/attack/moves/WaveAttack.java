package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.WrongMethodTypeException;

import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.IIIl;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

/**
 * {@code wave} — a phase-scaled radial wave.
 *
 * <p>The tile pattern (how many tiles, how wide they are) depends on the
 * boss phase and is placed from a seed derived from the cast.
 *
 * <p>A wave is built from two halves; each half runs two passes that each
 * add a wedge shape and a strike over the same tiles.
 */
public final class WaveAttack {

    public static final String NAME;

    static {
        NAME = constant0();
    }

    /** Lower bound of a wave tile's radius, in blocks. */
    public static final double MIN_RADIUS = 8.0;
    /** Upper bound of a wave tile's radius, in blocks. */
    public static final double MAX_RADIUS = 14.0;

    /**
     * Maximum random offset of a tile's angular slot, as a fraction of one
     * wedge step.
     */
    private static final double JITTER = 0.3;

    /** Radius passed to the area check around the anchor. */
    private static final double RANGE = 64.0;

    /** A full turn in radians. */
    private static final double TAU = Math.PI * 2;

    private WaveAttack() {}

    /**
     * Builds the two-half wave and appends it to {@code builder}.
     *
     * <p>The first half uses phase 1 tiles, lingering 48 ticks; the second
     * half uses phase 2 tiles, lingering 44 ticks.
     */
    public static void perform(final AttackRegistry builder) {
        //first half
        final MoveDefinition.MoveBuilder first = MoveDefinition.builder(MoveDefinition.MoveKind.for_, 10, constant4())
                .textKeys(constant2(), constant3())
                .icon(constant1())
                .windup(48)
                .duration(72)
                .point(TargetPoint.target(-44, 0f));
        buildWave(first, 1);

        //second half
        first.phase(2)
                .windup(44)
                .duration(72)
                .point(TargetPoint.target(-44, 0f));
        buildWave(first, 2);

        builder.register(first.forAllPhases().stages(3, 4).int__2().everyone().try_().byte_().area());
    }

    // -- scale helpers ------------------------------------------------------

    /**
     * Tile count for a phase
     *
     * @param phase the boss phase
     * @return the wedge count for {@code phase}
     */
    public static int countFor(final int phase) {
        return phase >= 2 ? 4 : 5;
    }

    /**
     * Size for a given phase
     *
     * @param phase the boss phase
     * @return tile radius in blocks for {@code phase}
     */
    public static double sizeFor(final int phase) {
        return phase >= 2 ? 2.5 : 3.0;
    }

    // -- tile placement ---------------------------------------------------

    /**
     * Places every tile of a wave cast with the given {@code phase},
     * filling {@code (x, z)} offsets — tile {@code t} occupies slot
     * {@code 2t} and {@code 2t + 1} —
     * and returning how many tiles were written.
     *
     * @param castSeed the committed cast's seed
     * @param phase    the boss phase
     * @param out      the offset buffer
     * @return the tile count actually written (at most
     * {@code out.length / 2})
     */
    public static int placePoints(final long castSeed, final int phase, final double[] out) {
        final int count = Math.min(countFor(phase), out.length / 2);
        final int base = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(castSeed);
        //start angle taken from the cast's roll
        final double start = cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(0, 0, base, 5) * TAU;
        for (int t = 0; t < count; t++) {
            //jittered slot: roughly one tile per wedge step, shifted by a
            //random fraction of the step
            final double theta = start + (t + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(t, 1, base, 6) - 0.5d) * JITTER) * TAU / count;
            //radius between MIN_RADIUS and MAX_RADIUS
            final double radius = MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(t, 1, base, 7);
            out[2 * t] = Math.cos(theta) * radius;
            out[2 * t + 1] = Math.sin(theta) * radius;
        }
        return count;
    }

    // -- one wave half -------------------------------------------------------

    private static void buildWave(final MoveDefinition.MoveBuilder builder, final int phase) {
        for (int i = 0; i < 2; i++) {
            switch (i) {
                case 0 -> builder.firstBand();
                case 1 -> builder.secondBand();
            }

            //the wedges
            builder.deferredHit(0, 12, context -> makeShape(context, phase), 20f, 0d, 0);

            //strike over the same tiles
            builder.carve(0, context -> strikeArea(context, phase));
        }
    }

    // -- the shape ------------------------------------------------------------

    private static Shape makeShape(final MoveDefinition.StepContext context, final int phase) {
        //tiles seeded from the context value
        final double[] pts = new double[10];
        final int count = placePoints(context.do__7() * constant5() + constant6(), phase, pts);
        //tile offsets as flat vectors
        final Vec3[] offsets = new Vec3[count];
        for (int t = 0; t < count; t++) {
            offsets[t] = new Vec3(pts[2 * t], 0, pts[2 * t + 1]);
        }
        return new Shape.Wall(0, offsets, sizeFor(phase), false, 256d);
    }

    // -- the strike ----------------------------------------------------------

    private static void strikeArea(final MoveDefinition.StepContext context, final int phase) {
        final Vec3[] anchors = context.do__3();
        final Vec3 anchor = anchors != null && anchors.length > 0 ? anchors[0] : null;
        if (anchor == null) {
            return;
        }
        final double[] pts = new double[10];
        final int count = placePoints(context.do__7() * constant7() + constant8(), phase, pts);
        final double radius = sizeFor(phase);
        IIIl.carveSphere(context.do_(), anchor, RANGE, (x, z) -> {
            for (int t = 0; t < count; t++) {
                if (Math.hypot(x + 0.5d - anchor.x - pts[2 * t], z + 0.5d - anchor.z - pts[2 * t + 1]) <= radius) {
                    return true;
                }
            }
            return false;
        });
    }

    private static Object unpack(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class type, String data) {
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x26C27E72;
        char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    private static String constant0() {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        return (String) cell.get();
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(WaveAttack.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String constant1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String constant2() {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String constant3() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (String) cell.get();
    }

    private static String constant4() {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }
        return (String) cell.get();
    }

    private static long constant5() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constant6() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constant7() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        return (long) cell.get();
    }

    private static long constant8() {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }
        return (long) cell.get();
    }

    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
