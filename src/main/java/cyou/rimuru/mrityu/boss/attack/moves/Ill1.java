/*
 * Registers boss move 9 and lays out its rings so that every caller gets the same result for the
 * same seed. create builds two phases on one builder. Phase 1 fires three rings after a 50-tick
 * wind-up and phase 2 fires four after a 46-tick wind-up. Each ring is a deferred hit in both
 * bands, and every phase and band also gets a terrain carve at tick 9. ringShape seeds do__4 and
 * sign from a long in the step context, so equal values give equal angles. The remaining code
 * links the class's int, long and string constants on first use and caches each value, or each
 * linking failure, in Linkage.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.phys.Vec3;

public final class Ill1 {
    /**
     * These counts are linked while the class initialises, so a linking failure is thrown from
     * here as an Error and leaves the class unusable.
     */
    public static final int COUNT_A = linkedInt0();
    public static final double DISTANCE_A = 10.0D;
    public static final double SPEED_A = 1.4D;
    public static final double SPEED_B = 1.5D;
    private static final float SIZE_A = 8.0F;
    public static final double RANGE = 24.0D;
    public static final int COUNT_B = linkedInt1();
    public static final int COUNT_C = linkedInt2();
    public static final int COUNT_D = linkedInt3();
    private static final float STEP_A = 0.04F;
    private static final float STEP_B = 0.02F;
    public static final double SCALE_A = 1.5D;
    public static final double SCALE_B = 1.1D;
    public static final double LIMIT = 256.0D;
    private static final double SCALE_C = 1.5D;
    public static final int COUNT_E = linkedInt4();
    /**
     * About 11.46 degrees: the turn sign gives, and the extra turn per ring index in do__4.
     */
    public static final double ANGLE = Math.toDegrees(0.2D);
    private static final double WIDTH = 4.0D;
    private static final double HEIGHT = 12.0D;
    private static final double OFFSET = 22.0D;
    private static final double SCALE_D = 1.5D;
    private static final double THICKNESS = 6.0D;

    private Ill1() {
    }

    /**
     * Builds phase 1 first, then phase 2, then settings for all phases, and registers the result.
     * Calling phase(2) switches off any earlier forAllPhases, so the order of these steps decides
     * which phase each hit lands in.
     */
    public static void create(cyou.rimuru.mrityu.boss.attack.AttackRegistry timer) {
        // The kind for_ makes reachClass report whole-arena reach. The first target point is fixed
        // at tick -50, which equals minus the wind-up, so it is fixed when the wind-up starts.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder sequence =
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.for_, 9, linkedString3())
                .textKeys(linkedString1(), linkedString2())
                .icon(linkedString0()).windup(50).duration(60).point(rotated(-50));
        addRings(sequence, new int[] {9, 17, 25}, new float[] {4.0F, 4.0F, 4.0F});
        // The new phase copies windup 50 and duration 60 from phase 1. Only the wind-up is
        // overridden, and the point again uses the same value so that it is fixed at the start of
        // the wind-up.
        sequence.phase(2).windup(46).point(rotated(-46));
        addRings(sequence, new int[] {9, 16, 23, 30}, new float[] {3.0F, 3.0F, 3.0F, 3.0F});
        // With forAllPhases set, the carve below goes into both phases. The loop adds it once per
        // band, so it runs at tick 9 whichever band the boss picks.
        sequence.forAllPhases();
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                sequence.firstBand();
            } else {
                sequence.secondBand();
            }
            sequence.carve(9, Ill1::strike);
        }

        // Stage 3 is listed first, so phaseForStage runs phase 1 there and phase 2 at stage 4.
        // Several special parameters repeat the values of RANGE, SCALE_C, SIZE_A, STEP_A and
        // STEP_B.
        timer.register(sequence.forAllPhases().stages(3, 4).try_().byte_().special(cyou.rimuru.mrityu.boss.attack.MoveDefinition.Special.int_, 0.0F, 24.0F, 1.5F, 8.0F, 8.0F, -40.0F, 0.0F, 0.04F, 0.02F).area());
    }

    private static cyou.rimuru.mrityu.boss.attack.TargetPoint rotated(int delay) {
        // Takes the attack's target with no lead, raised 1.4 blocks and moved 10 blocks along the
        // frame's negative z axis.
        return cyou.rimuru.mrityu.boss.attack.TargetPoint.target(delay, 0.0F).offsetBy(0.0D, 1.4D, -10.0D);
    }

    /**
     * Reads channel 1 of the seed's hash, while do__4 reads channels 0 and 2, so the turn
     * direction is drawn apart from the base angle and the jitter. One seed always gives one
     * direction.
     */
    public static double sign(long baseSeed) {
        return cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(0, 0, cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(baseSeed), 1) < 0.5D ? -ANGLE : ANGLE;
    }

    /**
     * Fills the caller's array with three angles 120 degrees apart, turned by a base in [0, 360).
     * Each angle gets its own jitter in [-22, 22) and a turn of angleShift times plus or minus
     * ANGLE. For example, with base 100, zero jitter, a positive sign and angleShift 2, angle 1 is
     * 100 + 120 + 22.92 = 242.92 before Shape.do__17.
     */
    public static double[] do__4(long baseSeed, int angleShift, double[] angles) {
        int seed = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(baseSeed);
        double base = 360.0D * cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(0, 0, seed, 0);
        // The ring index scales the turn, so ring 0 is not turned and each later ring turns about
        // 11.46 degrees further in the same direction.
        double direction = sign(baseSeed) * (double) angleShift;

        for (int i = 0; i < 3; i++) {
            angles[i] = cyou.rimuru.mrityu.boss.attack.Shape.do__17(base + (double) i * 360.0D / 3.0D + (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(i + 1, 0, seed, 2) - 0.5D) * 2.0D * 22.0D + direction);
        }

        return angles;
    }

    private static void addRings(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder sequence, int[] phases, float[] sizes) {
        // Each ring is added to both bands with the same tick, damage and maker. This keeps the
        // band a player is in from changing the hits.
        for (int variant = 0; variant < 2; variant++) {
            if (variant == 0) {
                sequence.firstBand();
            } else {
                sequence.secondBand();
            }

            for (int i = 0; i < phases.length; i++) {
                // The index is copied into a new local so that each lambda captures its own ring
                // number.
                int index = i;
                // Each ring strikes for 232 steps with no knockback and no flags. Its ring number
                // goes to ringShape as angleShift.
                sequence.deferredHit(phases[i], 232, ii -> ringShape(ii, index), sizes[i], 0.0D, 0);
            }
        }
    }

    private static cyou.rimuru.mrityu.boss.attack.Shape ringShape(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ii, int angleShift) {
        // The seed is a linear function of the context's do__7 value, so every ring of one cast
        // shares the same base angle and turn direction.
        double[] angles = do__4(ii.do__7() * linkedLong0() + linkedLong1(), angleShift, new double[3]);
        cyou.rimuru.mrityu.boss.attack.Shape.Expanding spiral =
            new cyou.rimuru.mrityu.boss.attack.Shape.Expanding(0, 1.5D, 1.1D, 256.0D, 1.5D, 4.0D, 12.0D, angles, ANGLE);
        // Only ring 0 is combined with a circle. Later rings are the expanding shape alone.
        return angleShift > 0 ? spiral : new cyou.rimuru.mrityu.boss.attack.Shape.Composite(new cyou.rimuru.mrityu.boss.attack.Shape[] {spiral, new cyou.rimuru.mrityu.boss.attack.Shape.Circle(0, 1.5D)});
    }

    private static void strike(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ii) {
        Vec3[] traces = ii.do__3();
        // Skips the carve when the context has no first point, instead of throwing.
        if (traces != null && traces.length != 0 && traces[0] != null) {
            cyou.rimuru.mrityu.boss.attack.IIIl.carveCircle(ii.do_(), traces[0], 6.0D, 4);
        }
    }

    // Decodes a constant from its scrambled payload, keyed by the class and constant name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, Class<?> type, String payload) {
        // Binary + binds tighter than ^, so the constant is XORed with the combined hash. The
        // generator then steps once per char, and bits 16 to 31 of each step are XORed into that
        // char.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8a648ead;
        char[] chars = payload.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] = (char) (chars[i] ^ (seed >>> 16));
        }

        if (type == Long.TYPE) {
            // A long is rebuilt from four 16-bit chars, with the first char most significant. An
            // int below is rebuilt from two chars in the same way.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        }

        if (type == Integer.TYPE) {
            return chars[0] << 16 | chars[1];
        }

        return new String(chars).intern();
    }

    /**
     * Reads cell 0 and links it only when it is empty. A LinkageError is stored as well, so every
     * later call rethrows the same error instead of linking again.
     */
    private static int linkedInt0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Finds a static method of this class with the bootstrap signature and caches the handle in
     * cell 1. A reflective exception is turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Ill1.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int linkedInt1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int linkedInt4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String linkedString0() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString1() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString2() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String linkedString3() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long linkedLong0() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long linkedLong1() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    // Caches each linked constant, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * There is one cell per linked item: 0 and 2 to 11 hold constants and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first result win. Threads that race on the same cell all
            // return that one stored Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!(((CallSite) made).getTarget().type()).equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup. The result passes through an
         * identity handle of the requested type, which converts it to that type, so a value of the
         * wrong type fails here inside a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one. Otherwise it maps each reflective
         * exception to its matching error, falling back to IncompatibleClassChangeError, and keeps
         * the original cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast is erased, so any throwable leaves this method without a
         * checked-exception declaration. The RuntimeException return type lets a caller write
         * throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

    }

}
