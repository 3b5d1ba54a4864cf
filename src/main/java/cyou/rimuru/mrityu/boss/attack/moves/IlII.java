/*
 * Registers a four-phase move with the attack registry. Each phase sets its windup, its duration
 * and its target points, then calls addLayers to add deferred line hits. The widths, delays, wave
 * numbers and angle offsets for those hits come from parallel tables indexed by level. Each
 * deferred hit builds its Line later from a step context, taking its heading from do__5. The
 * public do__6, do__7 and do__8 return the same table values the hits were built with. String
 * constants are made on first use by text and cached per cell in Linkage.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.phys.Vec3;

public final class IlII {

    /**
     * Computed while the class initialises, so any failure in text(0) surfaces at that point.
     */
    public static final String do_ = text(0);

    /**
     * do__2 is the third argument of every Line built in createSpec. if_ is the interval given to
     * both countFor and each Line. for_ is the Line's last argument.
     */
    public static final double do__2 = 0.75;
    public static final double if_ = 4;
    public static final double for_ = 8;

    private static final double HALF = 0.5, ONE = 1, THREE = 3;
    /**
     * Each row is a level and holds one width per wave. Every row adds up to 10 (level 2 is 3.5 +
     * 3.5 + 3), so more waves split the same total.
     */
    private static final float[][] SIZES = new float[][]{
            {10}, {5, 5}, {3.5f, 3.5f, 3}, {2.5f, 2.5f, 2.5f, 2.5f}
    };

    /**
     * Has the same shape as SIZES, and addLayers reads entry i of each table together. Wave i gets
     * 10 * i here as the first deferredHit argument.
     */
    private static final int[][] COUNTS = new int[][]{{0}, {0, 10}, {0, 10, 20}, {0, 10, 20, 30}};
    /**
     * Wave i maps to its own index, which becomes the Line's first argument.
     */
    private static final int[][] INDICES = new int[][]{{0}, {0, 1}, {0, 1, 2}, {0, 1, 2, 3}};
    /**
     * Every wave except the first is marked for the extra quarter turn in createSpec.
     */
    private static final boolean[][] FLAGS = new boolean[][]{new boolean[]{false}, new boolean[]{false, true},
            new boolean[]{false, true, true}, new boolean[]{false, true, true, true}};

    private IlII() {
    }

    public static void do_(cyou.rimuru.mrityu.boss.attack.AttackRegistry group) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder burst = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.do_,
                1, text(5)).textKeys(text(3), text(4))
                .icon(text(2))
                .windup(16).duration(36)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0.5f));
        // Phase n passes level n - 1, the same mapping clampedIndex applies, so phase 4 uses the
        // four-wave row.
        addLayers(burst, 0);

        burst.phase(2)
                .windup(15).duration(36)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0.5f));
        addLayers(burst, 1);

        burst.phase(3)
                .windup(14).duration(36)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0.5f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 1f));
        addLayers(burst, 2);

        burst.phase(4)
                .windup(14).duration(44)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 0.5f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, 1f))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-12, -0.6f));
        addLayers(burst, 3);

        group.register(burst.forAllPhases().stages(1, 2, 3, 4).byte_().area());
    }

    private static void addLayers(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder burst, int level) {
        // Both bands receive the same waves, so level 3 adds 4 hits per pass and 8 in all.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) burst.firstBand();
            else burst.secondBand();
            for (int i = 0; i < COUNTS[level].length; i++) {
                // Copied into locals on each iteration so the lambda captures this wave's values;
                // the loop variable i changes and could not be captured.
                int speed = INDICES[level][i];
                boolean reverse = FLAGS[level][i];
                int total = COUNTS[level][i];
                burst.deferredHit(total,
                        countFor(if_),
                        info -> createSpec(info, speed, reverse, if_),
                        SIZES[level][i], 0.0, 0);
            }
        }
    }

    private static int countFor(double interval) {
        // 640 divided by the interval, rounded up: countFor(4) gives 160, and an interval of 3
        // would give ceil(213.33) = 214.
        return (int) Math.ceil(640 / interval);
    }

    private static cyou.rimuru.mrityu.boss.attack.Shape createSpec(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext info, int speed, boolean reverse, double interval) {
        Vec3[] positions = info.do__3();
        // A null or empty array leaves current null and the rotation 0. A single position leaves
        // previous null, so do__5 uses the centre-based heading.
        Vec3 current = positions != null && positions.length > 0 ? positions[0] : null;
        Vec3 previous = positions != null && positions.length > 1 ? positions[1] : null;
        double rotation = current == null ? 0 : do__5(info.do__2().centre(), current, previous);
        // Reversed waves add π/2, the same offset that do__7 reports.
        double angle = reverse ? rotation + Math.PI / 2 : rotation;
        return new cyou.rimuru.mrityu.boss.attack.Shape.Line(speed, angle, do__2, ONE, THREE, interval, 0, 2, for_);
    }

    /**
     * current must be non-null, and only x and z are used. If previous is at least 0.5 away
     * horizontally (squared distance 0.25 or more), the heading is atan2(-dx, dz) of the step from
     * current to previous. Otherwise it is the heading from the centre to current plus π/2.
     * Example: centre at the origin, current at x=1, z=0, no previous gives atan2(-1, 0) = -π/2,
     * and adding π/2 makes 0.
     */
    public static double do__5(Vec3 center, Vec3 current, Vec3 previous) {
        if (previous != null) {
            double dx = previous.x - current.x;
            double dz = previous.z - current.z;
            if (dx * dx + dz * dz >= 0.25) return Math.atan2(-dx, dz);
        }
        double dx = current.x - center.x;
        double dz = current.z - center.z;
        double distance = dx * dx + dz * dz;
        // Within 0.001 of the centre (squared distance below 1e-6) the base angle is 0, so the
        // result is π/2 instead of atan2 of near-zero offsets.
        return (distance < 1.0E-6 ? 0 : Math.atan2(-dx, dz)) + Math.PI / 2;
    }

    public static int do__6(cyou.rimuru.mrityu.boss.attack.MoveDefinition pattern, int wave) {
        int[] indices = INDICES[clampedIndex(pattern)];
        // A wave inside the phase's row returns its own number. Waves outside the row, including
        // negative ones, give 0.
        return wave >= 0 && wave < indices.length ? indices[wave] : 0;
    }

    public static double do__7(cyou.rimuru.mrityu.boss.attack.MoveDefinition pattern, int wave) {
        boolean[] reverse = FLAGS[clampedIndex(pattern)];
        // Returns π/2 exactly for the waves createSpec reverses, and 0 for the first wave or any
        // wave outside the row.
        return wave >= 0 && wave < reverse.length && reverse[wave] ? Math.PI / 2 : 0;
    }

    public static double do__8(cyou.rimuru.mrityu.boss.attack.MoveDefinition pattern) {
        // The pattern is ignored because every wave uses if_.
        return if_;
    }

    private static int clampedIndex(cyou.rimuru.mrityu.boss.attack.MoveDefinition pattern) {
        // Phase numbers map to rows as phaseNumber - 1, clamped to 0..3: phase 0 or below uses row
        // 0 and phase 7 uses row 3. pattern must not be null.
        return Math.max(0, Math.min(COUNTS.length - 1, pattern.phaseNumber - 1));
    }

    // Decodes an encoded constant; resolved reflectively through bootstrap()
    private static Object F(MethodHandles.Lookup lookup, String name, Class type, String data) {
        int owner = lookup.lookupClass().getName().hashCode();
        int key = name.hashCode();
        // The seed combines the lookup class's name hash with the requested name's hash, and int
        // overflow wraps.
        int seed = owner * 31 + key;
        char[] chars = data.toCharArray();
        int n = seed ^ 0x363F341F;
        for (int i = 0; i < chars.length; i++) {
            // Each step advances a linear congruential state with wrapping multiplication. Bits 16
            // to 31 of the new state are XORed into the char, so each output depends on the seed
            // and on the position.
            n = n * 1103515245 + 12345;
            chars[i] ^= (n >>> 16);
        }
        // A long needs at least four chars and an int needs two, packed high char first. Any other
        // type returns the whole text as an interned String.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        } else if (type == int.class) {
            return (int) chars[0] << 16 | chars[1];
        } else {
            return new String(chars).intern();
        }
    }

    // Resolves the string constant kept in the given cell once and caches the result or failure
    private static String text(int cell) {
        // Strings live in cells 0 and 2 to 5. Cell 1 holds bootstrap's handle, so text(1) would
        // fail its String cast.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // A LinkageError is cached in the cell, so later calls rethrow it instead of
                // retrying; other Errors are not cached.
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method by name with type (Lookup, String, Class, String) ->
                // Object. The handle is cached in cell 1 and shared by every text call.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlII.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions become the matching LinkageError and are cached, so the
                // failure repeats on every later call.
                linked = Linkage.keep(1, null, Linkage.failure(e));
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

/**
 * Immutable holder of one outcome: either a value or an error to rethrow.
 */
private static final class Linkage {

    /**
     * Six slots shared by text and bootstrap, each filled at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    private final Object value;

    private final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
        // compareAndSet only fills an empty cell, so when threads race the first stored outcome
        // wins and every caller returns it.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        if (error != null) {
            // A cached failure is rethrown on every read.
            throw error;
        }
        return value;
    }

    /**
     * Expects the bootstrap to return a CallSite whose target type equals args[2]. Any other
     * result becomes an Error, and non-Error throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // The handle must take at least two parameters with Lookup first, which the type from
            // bootstrapType satisfies.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            MethodHandle mh = MethodHandles.identity((Class<?>) args[2]);
            // Passing the result through identity(args[2]) checks it against the requested type. A
            // mismatch throws, and the throw is wrapped below.
            return mh.invoke(bootstrap.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
        // A LinkageError cause is returned unchanged. Otherwise the exception class chooses
        // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
        // IncompatibleClassChangeError as the default. The original exception, or its cause if it
        // has one, is attached as the cause.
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
