/*
 * Registers a four-phase boss move and supplies the geometry its hits use. build sets a windup,
 * duration and target point for each phase, then addPhase attaches timed hits in two bands. Each
 * hit has a deferred spawn shape (makeSpawn) and a carve action (applySpawn), both placed by shift
 * from the step's origin and sized by the phase-dependent radius and gap. Text keys, icon and seed
 * multipliers come from lazily resolved constants. Each constant is cached in a Linkage cell, so
 * it resolves once and any failure is rethrown on every later read.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

public final class IIlI {
    /**
     * Resolved during class initialisation through cell 0, which first resolves the bootstrap
     * handle in cell 1.
     */
    public static final int INT_CONSTANT = intConstant0();
    public static final double ONE = 1.0;
    public static final double HEIGHT = 64.0;
    public static final double RANGE = 250.0;
    public static final double SPEED = 17.9;

    private static final double WIDTH = 12.0;
    private static final double MAX_DISTANCE = 128.0;

    private IIlI() {
    }

    public static void build(AttackRegistry attacks) {
        // Phase 1 uses the builder's base settings with no phase() call; the target point offset
        // equals the negated windup, here -44.
        MoveDefinition.MoveBuilder builder = MoveDefinition.builder(MoveDefinition.MoveKind.for_, 4, stringConstant4())
                .textKeys(stringConstant2(), stringConstant3())
                .icon(stringConstant1())
                .windup(44)
                .duration(72)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.boss(-44));
        // One hit at tick 0 carrying the whole size of 20; phases 2 to 4 split the same total
        // across more hits (10+10, then 7+7+6).
        addPhase(builder, 1, new int[]{0}, new float[]{20.0F});

        builder.phase(2)
                .windup(42)
                .duration(72)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.boss(-42));
        addPhase(builder, 2, new int[]{0, 18}, new float[]{10.0F, 10.0F});

        builder.phase(3)
                .windup(40)
                .duration(90)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.boss(-40));
        addPhase(builder, 3, new int[]{0, 16, 32},
                new float[]{7.0F, 7.0F, 6.0F});

        builder.phase(4)
                .windup(40)
                .duration(90)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.boss(-40));
        addPhase(builder, 4, new int[]{0, 16, 32},
                new float[]{7.0F, 7.0F, 6.0F});

        // Registration comes last, so all four phases are already configured when the definition
        // is built.
        attacks.register(builder.forAllPhases().stages(1, 2, 3, 4)
                .int__2().everyone().try_().byte_()
                .area());
    }

    public static double radius(int phase) {
        // Phase 4 and above gets the tighter ring; phases 1 to 3 use 9.
        return phase >= 4 ? 8.0 : 9.0;
    }

    public static double gap(int phase) {
        return phase >= 4 ? 1.5 : 2.0;
    }

    public static int offset(int phase) {
        // The integer cast truncates, so 9/2=4.5 becomes 4 and 8/2 gives 4; the offset is
        // therefore 4 in every phase.
        return (int) (radius(phase) / 2.0);
    }

    public static Vec3 shift(Vec3 origin, int phase, int step) {
        // The step index scales the offset diagonally; for example, step 2 gives 4*2=8 and moves
        // the origin by (8, 0, 8).
        int amount = offset(phase) * step;
        return origin.add(amount, 0.0, amount);
    }

    public static int scaled(long value, int phase) {
        int base = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(value);
        // Callers pass the hit's step index here, so step 0 keeps the unsalted seed and later
        // steps are salted by their index.
        if (phase == 0) {
            return base;
        }
        return cyou.rimuru.mrityu.boss.attack.LayoutHash.salt(phase, intConstant5(), base);
    }

    private static cyou.rimuru.mrityu.boss.attack.Shape.Orbit config(int phase, int tier) {
        // The tier argument is the scaled seed, while radius and gap vary by phase and the other
        // values are the class constants.
        return new cyou.rimuru.mrityu.boss.attack.Shape.Orbit(
                0, tier, radius(phase), gap(phase), ONE, HEIGHT, RANGE, SPEED,
                false, WIDTH, 0, 0.0, 0.0);
    }

    private static void addPhase(MoveDefinition.MoveBuilder builder, int phase, int[] offsets, float[] sizes) {
        // Pass 0 fills the first band and pass 1 the second, so each offset is registered twice;
        // phase 3 with three offsets yields six deferred hits and six carves.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                builder.firstBand();
            } else {
                builder.secondBand();
            }
            for (int k = 0; k < offsets.length; k++) {
                // A copy of k is needed because the lambdas can capture only an effectively final
                // variable.
                int index = k;
                builder.deferredHit(offsets[k], 26, entry -> makeSpawn(entry, phase, index),
                        sizes[k], 0.0, 0);
                // The carve shares the hit's tick offset, so its area and the spawned shape line
                // up at the same moment.
                builder.carve(offsets[k], entry -> applySpawn(entry, phase, index));
            }
        }
    }

    private static cyou.rimuru.mrityu.boss.attack.Shape makeSpawn(
            MoveDefinition.StepContext entry, int phase, int step) {
        return new cyou.rimuru.mrityu.boss.attack.Shape.Anchored(
                shift(originOf(entry), phase, step),
                config(phase, scaled(entry.do__7() * longConstant6() + longConstant7(), step)));
    }

    private static void applySpawn(MoveDefinition.StepContext entry, int phase, int step) {
        Vec3 vec = shift(originOf(entry), phase, step);
        // The shifted point is passed as a single-element array, with MAX_DISTANCE as the limit.
        cyou.rimuru.mrityu.boss.attack.IIIl.do__8(entry.do_(),
                config(phase, scaled(entry.do__7() * longConstant8() + longConstant9(), step)),
                entry.do__2(), new Vec3[]{vec}, MAX_DISTANCE);
    }

    private static Vec3 originOf(MoveDefinition.StepContext entry) {
        Vec3[] points = entry.do__3();
        // The first stored point wins only when the array is non-null, non-empty and its first
        // entry is non-null; otherwise the centre of do__2() is used.
        return points != null && points.length > 0 && points[0] != null ? points[0] : entry.do__2().centre();
    }

    // Decodes a stored constant with a key derived from the calling class and constant name.
    private static Object V(MethodHandles.Lookup lookup, String name, Class type, String text) {
        // Java precedence makes this (classHash*31 + nameHash) ^ 0x5A642F8, because + binds
        // tighter than ^.
        int hash = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x5A642F8;
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each step advances a linear congruential state, and only the low 16 bits of its
            // upper half reach the char, since char is 16-bit.
            hash = hash * 1103515245 + 12345;
            chars[index] ^= hash >>> 16;
        }

        if (type == long.class) {
            // Four decoded chars are packed big-endian, 16 bits each, with the first char as the
            // most significant.
            return (long) chars[0] << 48
                    | (long) chars[1] << 32
                    | (long) chars[2] << 16
                    | chars[3];
        }

        if (type == int.class) {
            // Two chars form the int, with the first char in the high half.
            return chars[0] << 16
                    | chars[1];
        }

        // Any type other than long or int is returned as an interned String.
        return new String(chars).intern();
    }

    // Holds a resolved constant or the linkage error, one slot per constant.
    private static final class Linkage {
        /**
         * Slot map: 0 and 6 hold ints, 1 the bootstrap handle, 2 to 5 strings, and 7 to 10 longs,
         * for 11 slots in all.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a result; re-reading the slot makes a
            // thread that lost the race return the winner's entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached error is thrown again on every access instead of resolving again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in arguments[2]; otherwise this fails.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while checked and runtime throwables are wrapped
                // as BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and must start with a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // An identity handle of the requested type converts the bootstrap result to that
                // type, or throws if it doesn't fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            // The checks run in order and the later ones replace the default, so a
            // NoSuchFieldException ends up as NoSuchFieldError.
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

            // The underlying cause is preferred, and the reflective exception itself is used only
            // when it has no cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any throwable, including a checked one, be thrown without
            // being declared.
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Both reflective and linkage failures are cached in slot 1, so every constant
                // getter then fails with the same error.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIlI.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The signature must match the Lookup-first shape that Linkage.constant checks for.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int intConstant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, name, requested type and text are passed as the four bootstrap
                // arguments, with the type in position 2 as constant expects.
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long longConstant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        // Unboxing assumes the bootstrap produced a Long; the identity conversion in constant has
        // already enforced that type.
        return (long) linked.get();
    }

    private static long longConstant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long longConstant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }
}
