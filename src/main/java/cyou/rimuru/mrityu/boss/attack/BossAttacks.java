/*
 * Registers three boss moves with an AttackRegistry and supplies their names, text keys, icons and
 * tag from lazily resolved values. Each constantN method owns one slot in Linkage.cells. On first
 * use it runs the handle from bootstrapHandle through Linkage.constant and stores either the value
 * or the LinkageError, so later calls return the same value or rethrow the same error. The public
 * static fields call these methods while the class initialises, so a failure there surfaces on
 * first load. The third move builds its delayed hit and terrain edit only when its steps run,
 * reading target points from the step context through firstPoint and createPattern.
 */
package cyou.rimuru.mrityu.boss.attack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class BossAttacks {

    /**
     * Holds only static members and is never instantiated.
     */
    private BossAttacks() {}

    /**
     * Registers the moves in the order of the register calls. Every builder takes a kind, a number
     * and a name from a constantN call, so each register call can rethrow a cached LinkageError if
     * that lookup failed.
     */
    public static void addAttacks(AttackRegistry controller) {
        controller.register(MoveDefinition.builder(MoveDefinition.MoveKind.new_, 74, constant10())
                .textKeys(constant8(), constant9())
                .icon(constant7())
                .windup(0)
                .duration(120)
                .try__2(3));

        // Same shape as the first move, with a duration of 260 instead of 120; its name, text keys
        // and icon come from constant14, constant12/13 and constant11.
        controller.register(MoveDefinition.builder(MoveDefinition.MoveKind.new_, 75, constant14())
                .textKeys(constant12(), constant13())
                .icon(constant11())
                .windup(0)
                .duration(260)
                .try__2(3));

        // The lambdas passed to deferredHit and effect run when those steps fire, not at
        // registration, so firstPoint reads the context's points at that moment. Both use grid
        // arguments 4 and 2 at the same point, so the carved cells match the pattern cells while
        // the points are unchanged between calls.
        controller.register(MoveDefinition.builder(MoveDefinition.MoveKind.new_, 73, constant19())
                .textKeys(constant17(), constant18())
                .icon(constant16())
                .windup(12)
                .duration(40)
                .point(TargetPoint.firstPlayer(-12)
                        .fromLastPlayer())
                .deferredHit(30, 6, context -> createPattern(firstPoint(context), context.do_(), 4, 2), 16.0f, 0.5, 0)
                .effect(30, context -> new cyou.rimuru.mrityu.Il1lI.TerrainEdit.Carve(
                        cyou.rimuru.mrityu.Il1lI.Grid.do__2(firstPoint(context).x, firstPoint(context).z, 4, 2), 1))
                .secondBand()
                .hit(30, 6, new Shape.Box(0, Vec3.ZERO, 5.0, 5.0, 5.0, 0.0, Vec3.ZERO), 16.0f, 0.5, 0)
                .tag(constant15())
                .try__2(2));
    }

    // The first target point, or the attack's centre while there is none.
    private static Vec3 firstPoint(MoveDefinition.StepContext context) {
        Vec3[] points = context.do__3();
        return points != null && points.length > 0 && points[0] != null ? points[0] : context.do__2().centre();
    }

    /**
     * Builds a grid of cells around the shooter's x and z (its y is ignored), computes one int per
     * cell with IIll.do__12 and stores it at the same index as its cell. An empty grid gives an
     * empty array and a shape with no cells.
     */
    private static Shape createPattern(Vec3 shooter, ServerLevel level, int factor, int ringsPerSide) {
        List positions = cyou.rimuru.mrityu.Il1lI.Grid.do__2(shooter.x, shooter.z, factor, ringsPerSide);
        int[] lifetimes = new int[positions.size()];
        // The list is raw, so each element is cast to Grid.Cell; a non-cell element would throw
        // ClassCastException here.
        for (int index = 0; index < positions.size(); index++) {
            lifetimes[index] = cyou.rimuru.mrityu.Il1lI.IIll.do__12(level,
                    (cyou.rimuru.mrityu.Il1lI.Grid.Cell) positions.get(index));
        }
        return new Shape.IIll(positions, lifetimes, 1.0, 4.0);
    }
    /**
     * These fields are initialised by method calls, so they are not compile-time constants: other
     * classes read them at run time instead of inlining them, and initialisation runs the lookups
     * in declaration order.
     */
    public static final int INT_0 = constant0();
    public static final String STRING_1 = constant1();
    public static final int INT_2 = constant2();
    public static final int INT_3 = constant3();
    public static final String STRING_4 = constant4();
    public static final String STRING_5 = constant5();
    public static final int INT_6 = constant6();

    // Decodes an encrypted constant with a key derived from the caller class and the constant name.
    private static Object decode(MethodHandles.Lookup lookup, String cnm, Class<?> t, String c0) {

        // The seed mixes a fixed value with the caller class name and the constant name, so the
        // same encoded text gives different results for another class or name.
        int k = 0x9d135a36 ^ (lookup.lookupClass().getName().hashCode() * 31 + cnm.hashCode());

        {
            char[] cs = c0.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                // One linear congruential step per character; int overflow wraps, and the same
                // seed always yields the same sequence.
                k = k * 1103515245 + 12345;
                // k >>> 16 keeps the top 16 bits, and the compound assignment narrows the result
                // back to a char.
                cs[i] ^= k >>> 16;
            }
            // A long packs the first four characters at 16 bits each; for example chars 1, 2, 3, 4
            // give 0x0001000200030004. Text shorter than four chars throws
            // ArrayIndexOutOfBoundsException.
            if (t == long.class) {
                long v = 0;
                for (int i = 0; i < 4; i++) v = v << 16 | cs[i];
                return v;
            } else if (t == int.class) {
                // An int packs the first two characters; chars 0x0001 and 0x0002 give 0x00010002,
                // which is 65538.
                return (int) cs[0] << 16 | (int) cs[1];
            } else {
                // Any other requested type yields the interned string, so equal results share one
                // instance.
                return new String(cs).intern();
            }
        }
    }
    // Caches each resolved value, or the error raised while resolving it, once per cell.
    private static final class Linkage {
        /**
         * Twenty-one slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 20 hold
         * constant0 to constant19, so constantN for N of at least 1 uses slot N+1.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(21);
        /**
         * Each caller sets only one of value and error to non-null.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Only the first compareAndSet on an empty slot wins. Returning the stored entry instead
         * of the new one means racing threads all see the same result, and a losing thread's work
         * is discarded.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            // Rethrows the same cached error instance on every call, so one failed lookup fails
            // all later reads of that slot.
            if (error != null) throw error;
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                Object expected = args[2];
                java.lang.invoke.MethodType actual = ((java.lang.invoke.CallSite) made).getTarget().type();
                if (!actual.equals(expected)) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Checks that the handle takes at least two parameters with a Lookup first, then invokes
         * it. The result goes through identity of args[2], the requested type: for int.class an
         * Integer is unboxed, and a result of another kind throws, which is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                java.lang.invoke.MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Converts a reflective failure into the matching LinkageError. An existing LinkageError
         * cause is returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else to
         * IncompatibleClassChangeError. These three exception types are unrelated, so at most one
         * override applies. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError cause) return cause;
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    /**
     * Looks up the static decoder once and caches it in slot 1. A reflective failure is converted
     * and cached, so the lookup is not retried and every later call rethrows.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BossAttacks.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        // Matches decode's parameter list (Lookup, String, Class, String) with an Object result.
        MethodType type = MethodType.methodType(Object.class,
                new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
        return type;
    }
    /**
     * Passes the lookup, the constant name, the result type and the encoded text; args[2] is the
     * type Linkage.constant checks against. Any LinkageError, whether from a failed handle in slot
     * 1 or a BootstrapMethodError from Linkage.constant, is cached in this constant's own slot.
     */
    private static int constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), lookup, "", int.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(0, null, e);
        }
        // The cast unboxes the Object result; it holds an Integer because Linkage.constant checked
        // it against int.class.
        return (int) linked.get();
    }
    /**
     * Same pattern as constant0, using slot 2 and a String result, for STRING_1.
     */
    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
        }
        return (String) linked.get();
    }
    private static int constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), lookup, "", int.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
        }
        return (int) linked.get();
    }
    private static int constant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), lookup, "", int.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
        }
        return (int) linked.get();
    }
    private static String constant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
        }
        return (String) linked.get();
    }
    private static String constant5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(6, null, e);
        }
        return (String) linked.get();
    }
    private static int constant6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Uses its own name argument, which decode mixes into the key, so its output differs
            // from a constant with the same text and another name.
            linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), lookup, "PxB", int.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(7, null, e);
        }
        return (int) linked.get();
    }
    /**
     * Supplies the first move's icon.
     */
    private static String constant7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(8, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the first text key of the first move; constant9 supplies its second.
     */
    private static String constant8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(9, null, e);
        }
        return (String) linked.get();
    }
    private static String constant9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(10, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(10, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the first move's name, passed to its builder.
     */
    private static String constant10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(11, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(11, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the second move's icon; constant12 and constant13 supply its text keys, and
     * constant14 its name.
     */
    private static String constant11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(12, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(12, null, e);
        }
        return (String) linked.get();
    }
    private static String constant12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(13, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(13, null, e);
        }
        return (String) linked.get();
    }
    private static String constant13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(14, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(14, null, e);
        }
        return (String) linked.get();
    }
    private static String constant14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(15, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(15, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the tag of the third move.
     */
    private static String constant15() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(16, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(16, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the third move's icon; constant17 and constant18 supply its text keys.
     */
    private static String constant16() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(17, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(17, null, e);
        }
        return (String) linked.get();
    }
    private static String constant17() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(18, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(18, null, e);
        }
        return (String) linked.get();
    }
    private static String constant18() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(19, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(19, null, e);
        }
        return (String) linked.get();
    }
    /**
     * Supplies the third move's name and fills slot 20, the last of the 21 cells.
     */
    private static String constant19() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            linked = Linkage.keep(20, Linkage.constant(bootstrapHandle(), lookup, "", String.class, ""), null);
        } catch (LinkageError e) {
            linked = Linkage.keep(20, null, e);
        }
        return (String) linked.get();
    }
}
