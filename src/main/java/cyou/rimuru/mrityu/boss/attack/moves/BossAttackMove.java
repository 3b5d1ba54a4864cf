/*
 * Defines a three-phase boss attack and registers it through build, which feeds one MoveBuilder
 * phase by phase. Each phase gets its timing, then addPoints adds a target point and the three
 * POSITIONS points, then addRings adds two bands of hits built by createWave. positionAt exposes
 * the same POSITIONS table with index clamping. The move's text, icon and name strings come from
 * lazily resolved constants kept in Linkage's shared six-slot array, where a resolution failure is
 * stored and rethrown on every later read.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

public final class BossAttackMove {
    /**
     * Resolved during class initialization through slot 0, so a LinkageError here surfaces when
     * the class is first initialized.
     */
    public static final String NAME = getString();
    private static final double SPEED = 1.2;
    private static final double RANGE = 640.0;
    private static final double BASE_ANGLE = 0.244;
    private static final double SPREAD_ANGLE = Math.toRadians(7);
    /**
     * Three rows of x, y, z, one per beam origin; the row order sets each beam's angle and index
     * in createWave.
     */
    private static final double[][] POSITIONS = {{-5.5338, 17.5896, 2.4762},
                                                 {0.0, 22.9638, 2.3296},
                                                 {5.5338, 17.5896, 2.4762}};

    private BossAttackMove() {
    }

    public static void build(AttackRegistry attack) {
        // Phase 1 settings go straight on the builder; the later phases start with phase(n), and
        // the points and hits added after each call follow that phase's timing.
        MoveBuilder flow = MoveDefinition.builder(MoveDefinition.MoveKind.do_, 5, getString4())
                .textKeys(getString2(), getString3())
                .icon(getString1())
                .windup(16).duration(36);

        addPoints(flow);
        addRings(flow, new int[]{0}, new double[]{0.0}, new float[]{10.0f});
        // Phase windups shrink from 16 to 15 to 14 ticks, while the duration grows from 36 to 46
        // in phase 3.
        flow.phase(2).windup(15).duration(36);
        addPoints(flow);
        // SPREAD_ANGLE is 7 degrees, about 0.1222 radians, so phase 3's third wave is mirrored to
        // about -0.1222.
        addRings(flow, new int[]{0, 10}, new double[]{0.0, SPREAD_ANGLE}, new float[]{5.0f, 5.0f});
        flow.phase(3).windup(14).duration(46);
        addPoints(flow);
        addRings(flow, new int[]{0, 10, 20},
                new double[]{0.0, SPREAD_ANGLE, -SPREAD_ANGLE},
                new float[]{3.5f, 3.5f, 3.0f});
        // Registration happens once, after all three phases are filled.
        attack.register(flow.forAllPhases()
                .stages(2, 3, 4)
                .area());
    }

    public static Vec3 positionAt(int index) {
        // The index is clamped into 0..2, so -3 gives row 0 and 7 gives row 2 instead of throwing.
        double[] point = POSITIONS[Math.max(0, Math.min(POSITIONS.length - 1, index))];
        return new Vec3(point[0], point[1], point[2]);
    }

    /** Adds a phase's target points: the target (anchor 0), then the three crown points the beams leave from. */
    private static void addPoints(MoveBuilder flow) {
        flow.point(TargetPoint.target(-12, 0.0f));
        for (int i = 0; i < POSITIONS.length; i++) {
            Vec3 vec3 = new Vec3(POSITIONS[i][0], POSITIONS[i][1], POSITIONS[i][2]);
            flow.point(TargetPoint.fixed(vec3.x, vec3.y, vec3.z));
        }
    }

    /** Adds the wave set twice: first after for__2(), then after if__2(). */
    private static void addRings(MoveBuilder flow, int[] starts, double[] angleOffsets, float[] totalHeights) {
        // Both bands get the same hits: phase 3, with three starts, adds 6 hits, each carrying
        // three curves.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                flow.firstBand();
            } else {
                flow.secondBand();
            }

            for (int j = 0; j < starts.length; j++) {
                // The three arrays are read by the same j, so they must be the same length as
                // starts.
                flow.hit(starts[j], 11, createWave(angleOffsets[j]), totalHeights[j], 0.0, 0);
            }
        }
    }

    private static Shape createWave(double angleOffset) {
        Shape[] flights = new Shape[POSITIONS.length];

        for (int i = 0; i < POSITIONS.length; i++) {
            // With BASE_ANGLE 0.244 the angles for i = 0, 1, 2 are 0.244, 0.0 and -0.244 plus the
            // offset, and the last argument is 1, 2, 3.
            flights[i] = new Shape.Curve(Vec3.ZERO, 0, SPEED, RANGE, BASE_ANGLE * (1 - i) + angleOffset, i + 1);
        }
        return new Shape.Composite(flights);
    }

    /** Decodes a constant XORed with an LCG stream keyed on the class name and the constant name. */
    private static Object decipher(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Because + binds tighter than ^, the seed is (classNameHash * 31 + nameHash) XOR the
        // constant.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xdb5ba50c;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            // Each step advances the linear congruential state with int overflow and XORs its top
            // 16 bits into one char.
            chars[i] ^= seed >>> 16;
        }
        // A long packs the first four chars from high to low and an int packs the first two, so
        // shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | (long) chars[3];
        } else if (type == int.class) {
            return chars[0] << 16 | chars[1];
        } else {
            return new String(chars).intern();
        }
    }

    private static String getString() {
        // Fast path: a filled slot is returned or its stored error is thrown, with no new
        // resolution.
        Linkage value = Linkage.cells.get(0);
        if (value == null) {
            try {
                // Resolving slot 0 first resolves slot 1, the bootstrap handle, which the other
                // string getters share.
                value = Linkage.keep(0, Linkage.constant(findBootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                // Storing the error means later reads rethrow this same error instead of retrying.
                value = Linkage.keep(0, null, error);
            }
        }
        return (String) value.get();
    }

    private static MethodHandle findBootstrap() {
        Linkage value = Linkage.cells.get(1);
        if (value == null) {
            try {
                // The lookup type is (Lookup, String, Class, String) returning Object, the same as
                // decipher's signature.
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(BossAttackMove.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Checked reflective exceptions are turned into LinkageErrors so they fit the
                // slot's error field.
                value = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                value = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        // These parameter types match the argument order that constant passes to the bootstrap
        // handle.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String getString1() {
        Linkage value = Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, Linkage.constant(findBootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(2, null, error);
            }
        }
        return (String) value.get();
    }

    private static String getString2() {
        Linkage value = Linkage.cells.get(3);
        if (value == null) {
            try {
                value = Linkage.keep(3, Linkage.constant(findBootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(3, null, error);
            }
        }
        return (String) value.get();
    }

    private static String getString3() {
        Linkage value = Linkage.cells.get(4);
        if (value == null) {
            try {
                value = Linkage.keep(4, Linkage.constant(findBootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(4, null, error);
            }
        }
        return (String) value.get();
    }

    private static String getString4() {
        Linkage value = Linkage.cells.get(5);
        if (value == null) {
            try {
                value = Linkage.keep(5, Linkage.constant(findBootstrap(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                value = Linkage.keep(5, null, error);
            }
        }
        return (String) value.get();
    }

    private static final class Linkage {
        /**
         * Slots: 0 for NAME, 1 for the bootstrap handle, 2 to 5 for the strings of getString1 to
         * getString4.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only the first writer wins a race; reading the slot back gives every caller the same
            // stored Linkage.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown as the same object on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    MethodHandle target = ((CallSite) site).getTarget();
                    // args[2] is the expected MethodType; a CallSite whose target type differs is
                    // rejected.
                    if (target.type().equals(args[2])) {
                        return site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables, including the WrongMethodTypeException and
                // ClassCastException thrown above, end up wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; otherwise a
                // bare BootstrapMethodError is thrown.
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bsm.invokeWithArguments(args);
                    Class<?> type = (Class<?>) args[2];
                    // Invoking the identity handle for args[2] converts the result to that type,
                    // so a mismatch fails with a wrapped ClassCastException.
                    return MethodHandles.identity(type).invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is passed through unchanged.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the fallback when none of the three checks below
            // matches.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
