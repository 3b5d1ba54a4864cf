/*
 * Registers a three-phase move. Each phase places six target points along a row and adds two bands
 * of six circle hits, one hit per point. addRows computes both the point positions and the hit
 * timings from a start, a step and an offset. sizeFor splits a total width of 10 across the six
 * hits. Strings come from text, which resolves each cell once through Linkage and caches the
 * result or the error.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class IlIl {

    /**
     * Resolved from cell 0 while the class initialises.
     */
    public static final String do_ = text(0);

    /**
     * The second argument of every Circle hit built in addRows.
     */
    public static final double do__2 = 1.4;

    private static final float SIZE = 10;

    private IlIl() {
    }

    public static void do_(cyou.rimuru.mrityu.boss.attack.AttackRegistry group) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder pattern = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.do_,
                6, text(5)).textKeys(text(3), text(4)).icon(text(2))
                .windup(14).duration(66);
        // Phase 1 puts points at -14, -8, -2, 4, 10 and 16, and hits at each plus 20 (6 to 36),
        // inside a duration of 66.
        addRows(pattern, -14, 6, 20);
        pattern.phase(2).windup(14).duration(58);
        // Phase 2 moves the points closer: -14 to 11 in steps of 5, with hits from 2 to 27.
        addRows(pattern, -14, 5, 16);
        pattern.phase(3).windup(14).duration(50);
        // Phase 3 uses points from -12 to 8 in steps of 4, with hits from 0 to 20.
        addRows(pattern, -12, 4, 12);
        group.register(pattern.forAllPhases().stages(2, 3, 4).byte_().area());
    }

    private static void addRows(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder pattern, int start, int step, int speed) {
        // Point i sits at start + step * i. The hit loop reuses this formula, so hit i is point i
        // shifted by the speed argument.
        for (int i = 0; i < 6; i++) {
            pattern.point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(start + step * i, 0f));
        }
        // Each band gets all six hits, so every phase adds twelve. The second hit argument is
        // always 5.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) pattern.firstBand();
            else pattern.secondBand();
            for (int i = 0; i < 6; i++) {
                pattern.hit(start + step * i + speed, 5, new cyou.rimuru.mrityu.boss.attack.Shape.Circle(i, do__2), sizeFor(i), 0.0, 0);
            }
        }
    }

    private static float sizeFor(int index) {
        float every = SIZE / 6;
        // In float, 10 / 6 is about 1.6667 for each of the first five hits. The last takes 10 - 5
        // * every, so the six widths add back to 10 despite rounding.
        return index < 5 ? every : SIZE - every * 5;
    }

    // Decodes an encoded constant; resolved reflectively through bootstrap()
    private static Object g(MethodHandles.Lookup lookup, String name, Class type, String data) {
        int owner = lookup.lookupClass().getName().hashCode();
        int key = name.hashCode();
        // The seed combines the lookup class's name hash with the name's hash, and int overflow
        // wraps.
        int seed = owner * 31 + key;
        char[] chars = data.toCharArray();
        int n = seed ^ 0x86DEC84C;
        for (int i = 0; i < chars.length; i++) {
            n = n * 1103515245 + 12345;
            // Bits 16 to 31 of each new state are XORed into the char, so each output depends on
            // both the seed and the index.
            chars[i] ^= (n >>> 16);
        }
        // A long needs four chars and an int two, packed high char first. Anything else returns an
        // interned String.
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
        // Cell 1 holds the bootstrap handle, and strings use cells 0 and 2 to 5.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // The error is cached, so every later call for this cell rethrows it.
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is found by name and type, cached in cell 1, and reused by every text
                // call.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlIl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Converted to a LinkageError and cached, so the failure repeats on every later
                // call.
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
 * Holds one outcome: either a value or an error to rethrow.
 */
private static final class Linkage {

    /**
     * Six slots shared by text and bootstrap, each set at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

    private final Object value;

    private final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
        // Only an empty cell is filled, so racing threads all return the first stored outcome.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * The result must be a CallSite whose target type equals args[2]. Non-Error throwables become
     * BootstrapMethodError.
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
            // Requires a handle whose first of at least two parameters is a Lookup.
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            MethodHandle mh = MethodHandles.identity((Class<?>) args[2]);
            // identity(args[2]) checks the result against the requested type, and a mismatch is
            // wrapped below.
            return mh.invoke(bootstrap.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
        // Returns a LinkageError cause unchanged, otherwise the error matching the exception
        // class, with the cause attached.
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
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}
}
