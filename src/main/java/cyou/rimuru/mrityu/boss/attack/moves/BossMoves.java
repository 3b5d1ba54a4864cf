/*
 * Registers a two-phase boss attack: each phase casts ring hits with matching block carving on two
 * bands, then a central circle hit and sphere carve. Ring hit shapes and carve masks both take
 * their headings from angles(), which turns a seed into two directions through LayoutHash, and
 * their slot index picks the radius through radiusFor. The public constants and the seed scales
 * and offsets come from loader methods that decode values through a method handle to c and cache
 * each result or error in ConstantLink's array. Static fields initialize in declaration order, so
 * the first loader also resolves and caches the decoder handle.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.Shape;
import cyou.rimuru.mrityu.boss.attack.LayoutHash;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

/**
 * Boss attack made of two ring phases, each cast once from the left and once from the right.
 */
public final class BossMoves {

    /**
     * Each loader runs during class initialization. A decode error is cached and then rethrown by
     * get(), so it aborts initialization of BossMoves.
     */
    public static final String LABEL       = loadLabel();
    public static final int    STEP_COUNT  = loadStepCount();
    public static final int    WIDTH_SLOT  = loadWidthSlot();
    public static final int    DELAY       = loadDelay();

    /** Caches each decoded constant, or the error raised while decoding it, per slot. */
    private static final class ConstantLink {
        /**
         * Thirteen slots (0 to 12), each written only by its own loader. Slot 1 holds the decoder
         * handle that every other loader uses.
         */
        static final AtomicReferenceArray<ConstantLink> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
        ConstantLink(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs an entry only into an empty slot. If two threads race, the first
         * stored entry wins, and both callers get that same instance back from get(index).
         */
        static ConstantLink keep(int index, Object value, LinkageError error) {
            BossMoves.ConstantLink.cells.compareAndSet(index, null, new BossMoves.ConstantLink(value, error));
            return BossMoves.ConstantLink.cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed decode fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching error type for access, method
         * and field failures. The new error's cause is the original cause, or the exception itself
         * if there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Invokes the handle and requires a CallSite whose target type equals arguments[2]. Errors
         * pass through unchanged, and any other throwable, including the two checks here, is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle invoker, Object... arguments) {
            try {
                Object raw = invoker.invokeWithArguments(arguments);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite)raw;
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return raw;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects handles whose first of at least two parameters is not a Lookup. The result is
         * then passed through identity of the Class in arguments[2], so a value that cannot
         * convert to that type fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle invoker, Object... arguments) {
            try {
                if (invoker.type().parameterCount() < 2 || invoker.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(invoker.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, is rethrown as it is without
         * wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Ring radii by slot, chosen in radiusFor: slot 0 is widest and later slots are tighter.
     */
    private static final double RADIUS_NEAR       = 12;
    private static final double RADIUS_MID        = 7;
    private static final double RADIUS_FAR        = 4;
    /**
     * 0.28 radians is about 16.04 degrees. It is the angle given to each Expanding shape and the
     * base of the angular tolerance in fillArea.
     */
    public static final double ANGLE              = Math.toDegrees(0.28);
    private static final double RIGHT_ANGLE       = 90;
    /**
     * The wobble in angles() spans plus or minus this many degrees.
     */
    private static final double SPREAD            = 10;
    private static final double THICKNESS         = 1.2;
    private static final double HEIGHT            = 4;
    /**
     * Used as the radius of the central circle hit and of the carved sphere, and passed to every
     * Expanding shape.
     */
    private static final double RANGE             = 12;
    private static final double FRACTION          = 0.75;
    private static final double UNIT              = 1;
    private BossMoves() {}

    /**
     * Phase 1 has two ring slots starting at ticks 0 and 16 with delays 40 and 24, and a centre
     * hit at tick 32. After phase(2), the second addRing call adds three slots and a centre hit at
     * tick 36. The builder is mutated in place and registered once at the end.
     */
    public static void build(AttackRegistry registry) {
        MoveDefinition.MoveBuilder first = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 11, loadName()).textKeys(loadTextKeyA(), loadTextKeyB()).icon(loadIconKey()).windup(30).duration(72)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0.0F));
        addRing(first, new int[]{0, 16}, new int[]{40, 24}, new float[]{5.0F, 5.0F}, 32, 7.0F);
        first.phase(2).windup(26).duration(80).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0.0F));
        addRing(first, new int[]{0, 16, 24}, new int[]{44, 28, 20}, new float[]{4.0F, 4.0F, 4.0F}, 36, 5.0F);
        registry.register(first.forAllPhases().stages(3, 4).byte_().area());
    }

    /**
     * Radius for a ring slot: RADIUS_NEAR for slot 0 and below, RADIUS_MID for slot 1,
     * RADIUS_FAR for the rest.
     */
    public static double radiusFor(int position) {
        // For example, position -1 gives 12, position 1 gives 7, and positions 2 and above give 4.
        return position <= 0 ? RADIUS_NEAR : position == 1 ? RADIUS_MID : RADIUS_FAR;
    }

    /**
     * Writes the two attack angles for a shooter into {@code out} and returns it: the first is
     * turned a right angle to one side, the second lies opposite with a small random wobble.
     */
    public static double[] angles(long seed, int shooter, double[] out) {
        // base and the side of the perpendicular turn are hashed without the shooter, so every
        // shooter with the same seed shares them. The shooter only scales the turn and feeds the
        // wobble hash as shooter+1.
        int salt = LayoutHash.seedSalt(seed);
        double base = 360.0 * LayoutHash.unitHash(0, 0, salt, 0);
        // With the hash below 0.5, shooter 0 gives 0, shooter 1 gives -90 and shooter 2 gives -180
        // degrees.
        double perpendicular = (LayoutHash.unitHash(0, 0, salt, 1) < 0.5 ? -RIGHT_ANGLE : RIGHT_ANGLE) * shooter;
        // A hash value h becomes (h-0.5)*20 degrees. For example, h=0.75 gives +5.
        double wobble = (LayoutHash.unitHash((shooter + 1), 0, salt, 2) - 0.5) * 2 * SPREAD;
        // out must hold at least two entries. Both headings pass through Shape.do__17 before they
        // are stored.
        out[0] = Shape.do__17(base + perpendicular);
        out[1] = Shape.do__17(base + perpendicular + 180 + wobble);
        return out;
    }

    /**
     * Runs once for firstBand and once for secondBand. For each slot it adds a deferred hit and a
     * carve at the same start tick, then one circle hit and one centre carve at tick y. delay and
     * volumes are indexed by the slot, so they must be at least as long as start.
     */
    private static void addRing(MoveDefinition.MoveBuilder cast, int[] start, int[] delay, float[] volumes, int y, float priority) {
        for (int u = 0; u < 2; u++) {
            if (u == 0) cast.firstBand(); else cast.secondBand();
            for (int copy = 0; copy < start.length; copy++) {
                // The lambdas need an effectively final copy of the loop index.
                int shared = copy;
                cast.deferredHit(start[copy], delay[copy], ctx -> createShape(ctx, shared), volumes[copy], 0.0, 0);
                cast.carve(start[copy], ctx -> fillArea(ctx, shared));
            }
            // The circle's radius RANGE matches the sphere that drawCenter carves at the same
            // tick.
            cast.hit(y, 8, new Shape.Circle(0, RANGE), priority, 0.0, 0);
            cast.carve(y, BossMoves::drawCenter);
        }
    }

    /**
     * The slot is both the shooter for angles() and the key for radiusFor. The seed is ctx.do__7()
     * times one decoded long plus another.
     */
    private static cyou.rimuru.mrityu.boss.attack.Shape createShape(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx, int slot) {
        double[] angle = angles(ctx.do__7() * loadShapeSeedScale() + loadShapeSeedOffset(), slot, new double[2]);
        double length = radiusFor(slot);
        return new cyou.rimuru.mrityu.boss.attack.Shape.Expanding(0, length, 0.0, length, THICKNESS, HEIGHT, RANGE, angle, ANGLE);
    }

    /**
     * Falls back to ctx.do__2().centre() when there are no points or the first point is null.
     */
    private static Vec3 getCenter(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx) {
        Vec3[] points = ctx.do__3();
        return points != null && points.length > 0 && points[0] != null ? points[0] : ctx.do__2().centre();
    }

    /**
     * Uses its own pair of decoded seed constants, separate from those in createShape. The
     * tolerance grows as the radius shrinks: slot 0 (length 12) gives 16.04+4.77≈20.8 degrees, and
     * slot 2 (length 4) gives 16.04+14.32≈30.4 degrees.
     */
    private static void fillArea(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx, int slot) {
        Vec3 origin = getCenter(ctx);
        double length = radiusFor(slot);
        double[] base = angles(ctx.do__7() * loadFillSeedScale() + loadFillSeedOffset(), slot, new double[2]);
        double step = ANGLE + Math.toDegrees(UNIT / length);
        cyou.rimuru.mrityu.boss.attack.IIIl.carveRingExcept(ctx.do_(), origin, length, FRACTION, 2, (x, z) -> {
            // Adds 0.5 to measure from the middle of the block column at (x, z) rather than its
            // corner.
            Vec3 offset = new Vec3(x + 0.5 - origin.x, 0.0, z + 0.5 - origin.z);
            double degrees = Shape.do__16(offset, ctx.do__2());
            // Answers true when the column's heading lies within step of either angle. The
            // difference goes through Shape.do__17 before abs, as the stored angles did.
            for (double angle : base) if (Math.abs(Shape.do__17(degrees - angle)) <= step) return true;
            return false;
        });
    }

    /**
     * Carves a sphere of radius RANGE around the same centre used by the ring carves.
     */
    private static void drawCenter(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx) {
        cyou.rimuru.mrityu.boss.attack.IIIl.carveSphere(ctx.do_(), getCenter(ctx), RANGE, null);
    }

    /** Decodes an encoded constant, keyed on the lookup class name and the constant name. */
    private static Object c(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x994852ca;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // A linear congruential step runs once per char. The compound ^= narrows to char, so
            // only bits 16 to 31 of the state are applied.
            state = state * 1103515245 + 12345;
            chars[index] ^= state >>> 16;
        }
        // A long is built big-endian from the first four chars and an int from the first two. A
        // shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        // Interning makes equal decoded strings the same instance.
        return new String(chars).intern();
    }

    /**
     * Slot 0. Every loader follows this pattern: read the cell, decode through constant() on a
     * miss, cache either the value or the LinkageError, and return through get().
     */
    private static String loadLabel() {
        ConstantLink linked = ConstantLink.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(0,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1. The static method is looked up once with decoderType's signature. A
     * ReflectiveOperationException is cached after failure() converts it.
     */
    private static MethodHandle decoderHandle() {
        ConstantLink linked = ConstantLink.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(1, MethodHandles.lookup().findStatic(BossMoves.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLink.keep(1, null, ConstantLink.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same shape as c's parameters (Lookup, String, Class, String) and its Object result.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2. The cast unboxes the Integer that c returns for int.class.
     */
    private static int loadStepCount() {
        ConstantLink linked = ConstantLink.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(2,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 3, decoded as an int.
     */
    private static int loadWidthSlot() {
        ConstantLink linked = ConstantLink.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(3,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 4, decoded as an int.
     */
    private static int loadDelay() {
        ConstantLink linked = ConstantLink.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(4,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5. The icon key passed to the builder in build.
     */
    private static String loadIconKey() {
        ConstantLink linked = ConstantLink.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(5,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 6. The first text key passed to textKeys.
     */
    private static String loadTextKeyA() {
        ConstantLink linked = ConstantLink.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(6,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 7. The second text key passed to textKeys.
     */
    private static String loadTextKeyB() {
        ConstantLink linked = ConstantLink.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(7,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 8. The move name given to MoveDefinition.builder.
     */
    private static String loadName() {
        ConstantLink linked = ConstantLink.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(8,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 9. The multiplier on ctx.do__7() in createShape. It runs on each call but decodes only
     * on the first.
     */
    private static long loadShapeSeedScale() {
        ConstantLink linked = ConstantLink.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(9,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 10. The offset added to the seed in createShape.
     */
    private static long loadShapeSeedOffset() {
        ConstantLink linked = ConstantLink.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(10,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 11. The multiplier on ctx.do__7() in fillArea.
     */
    private static long loadFillSeedScale() {
        ConstantLink linked = ConstantLink.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(11,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(11, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Slot 12. The offset added to the seed in fillArea. This is the last cell of the thirteen.
     */
    private static long loadFillSeedOffset() {
        ConstantLink linked = ConstantLink.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(12,
                        ConstantLink.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(12, null, error);
            }
        }
        return (long) linked.get();
    }
}
