/*
 * Builds and registers a boss move of two passes, each made of three rings of wedges around the
 * boss and a closing circle. attack drives a single MoveDefinition builder and gets each ring's
 * wedges from ringPattern, which places them using radiusFor, countFor and angleOf. The label,
 * text keys, icon and several numbers come from load methods. Each one resolves its value once
 * through a shared bootstrap handle. It caches the value, or the failure, in a nine-slot array of
 * Linkage cells that later calls read back.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.MethodHandles;

import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

/**
 * Boss move: two passes, each firing three ring patterns of shrinking radius
 * (24, 16 and 8 segments) followed by one closing pattern.
 */

public final class RingBarrage {

    /**
     * These loads run during class initialization in declaration order, so label resolves first
     * and also fills the bootstrap-handle slot that the later loads reuse.
     */
    public static final String label = loadLabel();
    public static final int size = loadSize();
    public static final int delay = loadDelay();
    /**
     * Half the radial thickness of every ring: ring 0 spans 15 − 1.2 = 13.8 to 15 + 1.2 = 16.2.
     */
    public static final double halfWidth = 1.2;
    public static final double spawnRadius = 2.5;
    public static final int lifetime = loadLifetime();

    private static final double baseSize = 4.0;
    private static final double arcOffset = 12.0;
    /**
     * Entry k is the first argument to hit for ring k, and entry 3 is used for the closing circle;
     * scales lines up with it by the same index.
     */
    private static final int[] angles = {0, 10, 20, 30};

    private static final float[] scales = {4.0F, 4.0F, 4.0F, 5.0F};

    private RingBarrage() {}

    public static void attack(AttackRegistry broadcaster) {
        // One builder collects the hits of both passes, so the move is built and registered only
        // after the loop ends.
        MoveDefinition.MoveBuilder emitter = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 15, loadGamma())
            .textKeys(loadAlpha(), loadBeta())
            .icon(loadTarget())
            .windup(40).duration(72)
            .point(TargetPoint.target(-24, 0.0F));
        // Pass 0 opens the first band and pass 1 the second, and each pass then adds the same four
        // hits under its own band.
        for (int phase = 0; phase < 2; phase++) {
            if (phase == 0) {
                emitter.firstBand();
            } else {
                emitter.secondBand();
            }
            // Rings 0 to 2 shrink from radius 15 with 24 wedges, to 10 with 16, to 5 with 8, all
            // at scale 4.
            for (int index = 0; index < 3; index++) {
                emitter.hit(angles[index], 8, ringPattern(index), scales[index], 0.0, 0);
            }
            emitter.hit(angles[3], 8, new Shape.Circle(0, spawnRadius), scales[3], 0.0, 0);
        }
        // Registration happens once, after both passes, so the broadcaster never sees a half-built
        // move.
        broadcaster.register(emitter.forAllPhases().stages(4).byte_().area());
    }

    /**
     * Any index at or below 0 maps to the outer ring and any index above 1 to the innermost, so no
     * index is out of range; countFor follows the same rule.
     */
    public static double radiusFor(int index) {
        return index <= 0 ? 15.0
            : index == 1 ? 10.0
            : 5.0;
    }

    public static int countFor(int index) {
        return index <= 0 ? 24
            : index == 1 ? 16
            : 8;
    }

    /**
     * This gives 15, 22.5 or 45 degrees for indices 0, 1 and 2, so each ring's slots add up to one
     * full turn.
     */
    public static double angleStep(int index) {
        return 360.0 / countFor(index);
    }

    /**
     * A third of the step, passed to every wedge of the ring: 5 for index 0, 7.5 for index 1, 15
     * for index 2.
     */
    public static double innerAngle(int index) {
        return angleStep(index) / 3.0;
    }

    /**
     * Starts from the ring's offset and adds one step per slot; for index 1, slot 2, the input is
     * 11.25 + 2 × 22.5 = 56.25 before it goes through Shape.do__17.
     */
    public static double angleOf(int index, int ring) {
        return Shape.do__17(sumAngles(index) + ring * angleStep(index));
    }

    /**
     * Adds half-steps from index 1 down to the given index: index 0 gets 11.25 + 7.5 = 18.75,
     * index 1 gets 11.25, and index 2 or above gets 0 because the loop never runs. Negative
     * indices count as 0.
     */
    private static double sumAngles(int index) {
        double result = 0.0;
        for (int cursor = 1; cursor >= Math.max(index, 0); cursor--) {
            result += angleStep(cursor) * 0.5;
        }
        return result;
    }

    /**
     * Every wedge is centred on Vec3.ZERO and shares the ring's radial band, base size and arc
     * offset, and only its angle differs. The wedges are combined into one Composite shape.
     */
    private static Shape ringPattern(int index) {
        int count = countFor(index);
        double radius = radiusFor(index);
        Shape[] rings = new Shape[count];
        for (int cursor = 0; cursor < count; cursor++) {
            rings[cursor] = new Shape.Wedge(Vec3.ZERO, radius - halfWidth, radius + halfWidth,
                angleOf(index, cursor), innerAngle(index), baseSize, arcOffset, 0);
        }
        return new Shape.Composite(rings);
    }

    private static Object decode(MethodHandles.Lookup caller, String name, Class<?> type, String key) {
        // The seed mixes the caller class name with the requested name, so the same key gives
        // different output under another class or name.
        int mask = (caller.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x7EA26D29;
        char[] data = key.toCharArray();
        for (int index = 0; index < data.length; index++) {
            // The state advances by one linear congruential step per character, and each char is
            // XORed with the high 16 bits of that state, so the output depends on position.
            mask = mask * 1103515245 + 12345;
            data[index] ^= mask >>> 16;
        }
        // Long results pack the first four chars from high to low and int results the first two,
        // so a shorter key throws ArrayIndexOutOfBoundsException. Any other type becomes an
        // interned string.
        if (type == long.class) {
            return (long) data[0] << 48
                | (long) data[1] << 32
                | (long) data[2] << 16
                | data[3];
        }
        if (type == int.class) {
            return data[0] << 16 | data[1];
        }
        return new String(data).intern();
    }

    private static final class Linkage {

        /**
         * One slot per resolved item: 0 label, 1 bootstrap handle, 2 to 4 size, delay and
         * lifetime, 5 to 8 icon, the two text keys and the builder's third argument.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first result wins and
         * every caller reads back that same entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call, and the lookup is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // The call site's target type must equal the requested type passed as
                // arguments[2].
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects handles that take fewer than two parameters or whose first parameter is
                // not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested type converts the result: it unboxes for
                // int, and a type mismatch throws ClassCastException, which is then wrapped.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the exception's type picks the
            // matching error, defaulting to IncompatibleClassChangeError, and the original cause,
            // or the exception itself, is attached.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) failure = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) failure = new NoSuchFieldError(exception.getMessage());
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Resolved once into slot 1, and a failed lookup is cached as a LinkageError. Every
        // constant load that needs the handle then fails the same way.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    RingBarrage.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageFailure) {
                linked = Linkage.keep(1, null, Linkage.failure(linkageFailure));
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(1, null, linkageFailure);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Same parameter list and return type as decode: a lookup, a name, the requested type and
        // a key.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String loadLabel() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Only a LinkageError is cached. Any other error propagates and leaves the slot
                // empty, so a later call tries again.
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", String.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(0, null, linkageFailure);
            }
        }
        return (String) linked.get();
    }

    private static int loadSize() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", int.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(2, null, linkageFailure);
            }
        }
        // The cached value is a boxed Integer, and the cast unboxes it.
        return (int) linked.get();
    }

    private static int loadDelay() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", int.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(3, null, linkageFailure);
            }
        }
        return (int) linked.get();
    }

    private static int loadLifetime() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", int.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(4, null, linkageFailure);
            }
        }
        return (int) linked.get();
    }

    private static String loadTarget() {
        // Slot 5 supplies the icon that attack passes to the builder.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", String.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(5, null, linkageFailure);
            }
        }
        return (String) linked.get();
    }

    private static String loadAlpha() {
        // Slots 6 and 7 supply the builder's two text keys in this order.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", String.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(6, null, linkageFailure);
            }
        }
        return (String) linked.get();
    }

    private static String loadBeta() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", String.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(7, null, linkageFailure);
            }
        }
        return (String) linked.get();
    }

    private static String loadGamma() {
        // Slot 8 supplies the third argument to MoveDefinition.builder.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(),
                    "", String.class,
                    ""),
                    null);
            } catch (LinkageError linkageFailure) {
                linked = Linkage.keep(8, null, linkageFailure);
            }
        }
        return (String) linked.get();
    }

}
