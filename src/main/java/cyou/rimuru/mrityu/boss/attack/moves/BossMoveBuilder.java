/*
 * Builds three boss moves on MoveDefinition.MoveBuilder instances and hands each finished builder
 * to AttackRegistry.register. build sets each move's timing and target points, then calls
 * addParts, which adds the same hit and carve list once under firstBand and once under secondBand.
 * Each carve stores a lambda that calls emitAt later with that part's slot. The string and int
 * constants come from accessors that share one 16-cell Linkage cache. On first use, each accessor
 * resolves its value through the bootstrap method handle and stores the value, or the error, so
 * every later call returns the same result.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import net.minecraft.world.phys.Vec3;

/**
 * Builds three scheduled moves and registers each of them on the given boss.
 */
public final class BossMoveBuilder {

    /**
     * These three fields call their accessors during class initialisation, so a LinkageError
     * stored in cell 0, 2 or 3 propagates out of initialising BossMoveBuilder.
     */
    public static final String STRING_VALUE = stringConstant0();
    public static final int INT_VALUE = intConstant1();
    public static final int SECOND_INT_VALUE = intConstant2();

    /**
     * Second argument of every Shape.Circle built in addParts, for every move and band.
     */
    private static final double SCALE = 2.0;

    /**
     * Radius passed to carveCircle in emitAt, together with the fixed argument 4.
     */
    private static final double RADIUS = 1.75;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private BossMoveBuilder() {
    }

    /**
     * The builder is changed in place: addParts calls firstBand and secondBand without using their
     * results. Each addParts call therefore acts on whatever configuration the preceding chain
     * left, and the calls must keep their order. The first move's builder takes stringConstant6,
     * its text keys take constants 4 and 5, and its icon takes constant 3.
     */
    public static void build(final cyou.rimuru.mrityu.boss.attack.AttackRegistry boss) {
        // First move: four variants, each adding one more entry and its own parts.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder firstMove = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.if_, 2, stringConstant6())
                .textKeys(stringConstant4(), stringConstant5())
                .icon(stringConstant3())
                .windup(26)
                .duration(46)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0F));
        // In every variant of the first move the values sum to 17. Here that is a single 17; later
        // it is 8.5+8.5, then 6+6+5, then 4.5+4.5+4+4.
        addParts(firstMove, new int[]{0}, new int[]{0}, new float[]{17F});
        // Phase 2 adds a second target point at offset 1.0F. From here on, the number of slots
        // given to addParts equals the number of point calls in the same phase.
        firstMove.phase(2).windup(25).duration(54).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 1.0F));
        // Two parts at ticks 0 and 8 are sent to slots 0 and 1, so this call yields four hits and
        // four carves across both bands.
        addParts(firstMove, new int[]{0, 8}, new int[]{0, 1}, new float[]{8.5F, 8.5F});
        // Phase 3 adds a third point at -0.6F. Its ticks stay 8 apart: 0, 8, 16.
        firstMove.phase(3).windup(24).duration(62).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 1.0F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, -0.6F));
        addParts(firstMove, new int[]{0, 8, 16}, new int[]{0, 1, 2}, new float[]{6F, 6F, 5F});
        // Phase 4 has four points and spaces its ticks 7 apart (0, 7, 14, 21), so the last tick
        // stays well inside duration 69.
        firstMove.phase(4).windup(24).duration(69).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 0F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 1.0F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, -0.6F)).point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-24, 1.8F));
        addParts(firstMove, new int[]{0, 7, 14, 21}, new int[]{0, 1, 2, 3}, new float[]{4.5F, 4.5F, 4F, 4F});
        // Nothing is registered until all four phases have been filled in. The single register
        // call then receives the builder after forAllPhases, stages 1 to 4, byte_ and area.
        boss.register(firstMove.forAllPhases()
                .stages(1, 2, 3, 4).byte_()
                .area());

        // Second move: a single part at tick 8.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder secondMove = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.new_, 70, stringConstant10())
                .textKeys(stringConstant8(), stringConstant9())
                .icon(stringConstant7())
                .windup(10)
                .duration(30)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-6, 1.0F));
        // One part at tick 8 in slot 0 with value 6. The second move's name, text keys and icon
        // come from constants 10, 8, 9 and 7.
        addParts(secondMove, new int[]{8}, new int[]{0}, new float[]{6F});
        // addParts always leaves the builder on secondBand, so firstBand is called again here
        // before byte_ and area.
        boss.register(secondMove.firstBand()
                .byte_().area());

        // Third move: a single part at tick 0.
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder thirdMove = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.new_, 72, stringConstant14())
                .textKeys(stringConstant12(), stringConstant13())
                .icon(stringConstant11())
                .windup(10)
                .duration(20)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-6, 0F));
        // The same pattern as the second move, except the part sits at tick 0 and the single point
        // has offset 0F. Constants 14, 12, 13 and 11 supply its name, keys and icon.
        addParts(thirdMove, new int[]{0}, new int[]{0}, new float[]{6F});
        boss.register(thirdMove.firstBand()
                .byte_().area());
    }

    /** For both sections of the builder, adds a part at each tick {@code ticks[i]} for
     *  position slot {@code slots[i]}, plus a callback that emits at that position. */
    private static void addParts(
            final cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder builder,
            final int[] ticks,
            final int[] slots,
            final float[] values) {
        // The outer loop runs exactly twice, so every entry produces two hits and two carves.
        // Phase 4, for example, gives 4 × 2 = 8 of each.
        for (int i = 0; i < 2; ++i) {
            if (i == 0)
                builder.firstBand();
            else
                builder.secondBand();
            // ticks.length drives the loop. If slots or values is shorter, the loop throws
            // ArrayIndexOutOfBoundsException, and any extra entries in them are ignored.
            for (int k = 0; k < ticks.length; k++) {
                // The values are copied into final locals so the lambda below captures this part's
                // slot, not a changing array read.
                final int alert = ticks[k];
                final int slot = slots[k];
                // Every hit gets the same second argument 6, trailing arguments 0.0 and 0, and a
                // circle of size SCALE. Only the tick, slot and value differ between parts.
                builder.hit(
                        alert,
                        6,
                        new cyou.rimuru.mrityu.boss.attack.Shape.Circle(slot, SCALE),
                        values[k],
                        0.0,
                        0);
                // The carve shares the hit's tick. Its callback only records the slot, and the
                // position is looked up when the callback runs.
                builder.carve(alert, context -> emitAt(context, slot));
            }
        }
    }

    /**
     * Draws a RADIUS-sized circle through carveCircle at the position stored under the given slot,
     * taken from the context at run time.
     */
    private static void emitAt(final cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext context, final int slot) {
        // The positions come from the step context each time the callback runs, not when the move
        // is built.
        final Vec3[] casts = context.do__3();
        // A null array, a slot past the end of it, or a null entry makes the callback do nothing.
        // For example, slot 3 with only three positions is skipped. Negative slots are not
        // checked, but build only passes 0 and above.
        if (casts == null || slot >= casts.length || casts[slot] == null)
            return;
        // The world-side argument comes from context.do_(), and the circle is centred on the
        // stored position for this slot.
        cyou.rimuru.mrityu.boss.attack.IIIl.carveCircle(context.do_(),
                casts[slot], RADIUS, 4);
    }

    // Decodes an encoded constant into a long, an int or a string.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lc, String name, Class type, String c) {
        // The key is seeded from the lookup class name's hash, the requested name's hash and a
        // fixed XOR. Each character is XORed with the top 16 bits of a linear congruential state,
        // and int overflow wraps modulo 2^32. The same class, name and text therefore always give
        // the same output.
        char[] data = c.toCharArray();
        int k = ((lc.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x72325589);
        for (int i = 0; i < data.length; i++) {
            k = k * 1103515245 + 12345;
            data[i] = (char) (data[i] ^ (k >>> 16));
        }
        // A long needs at least four characters, each supplying 16 bits; fewer throws
        // ArrayIndexOutOfBoundsException.
        if (type == long.class){
            return ((long) data[0] << 48) | ((long) data[1] << 32) | ((long) data[2] << 16) | (long) data[3];
        }
        // An int takes two characters, high one first. For example, characters 0x0001 and 0x0002
        // give 0x00010002, which is 65538.
        if (type == int.class){
            return (data[0] << 16) | data[1];
        }
        // Any other requested type yields the characters as an interned String, so equal results
        // share one instance.
        return new String(data).intern();
    }

    /**
     * One cached resolution result that holds either a value or the error from resolving it.
     */
    private static final class Linkage {

        /**
         * Cell 1 holds the bootstrap handle. Cells 0 and 2 to 15 hold one constant each, indexed
         * by their accessor.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
                = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(16);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, and the cell is then re-read. Racing
         * threads may each resolve, but all of them return the first stored Linkage.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed resolution is never retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes a bootstrap handle and requires the result to be a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite call))
                    throw new ClassCastException();
                if (!call.getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * The handle must take at least two parameters, the first a Lookup. Passing the result
         * through identity for the Class in arguments[2] casts or unboxes it, so a result of the
         * wrong type fails here and is wrapped.
         */
        static Object constant(final java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage)
                return linkage;
            // IncompatibleClassChangeError is the fallback. The checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(error.getMessage());
            // The new error gets the original cause when there is one, otherwise the reflective
            // exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown without
         * being declared. The return type lets a caller write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Must match bootstrap's signature exactly: (Lookup, String, Class, String) returning Object.
     * Otherwise findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class,
                new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class});
    }

    /**
     * The lookup result, or its failure, is cached in cell 1. A ReflectiveOperationException is
     * turned into a LinkageError first, so every accessor sees the same handle or the same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(BossMoveBuilder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Fills cell 0 on first call. Only LinkageError is caught, which covers BootstrapMethodError
     * from constant and errors rethrown by bootstrapHandle, so such failures are cached in this
     * cell too.
     */
    private static String stringConstant0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 2 stores a boxed Integer, and the cast unboxes it. Requesting int.class makes bootstrap
     * combine two characters.
     */
    private static int intConstant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Cell 3 follows the same pattern for the second public int.
     */
    private static int intConstant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (int) linkage.get();
    }

    /**
     * Cell 4 supplies the first move's icon.
     */
    private static String stringConstant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cells 5 and 6 supply the first move's two text keys, and cell 7 its builder name.
     */
    private static String stringConstant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant5() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant6() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cells 8 to 11 serve the second move: icon, two text keys, then builder name.
     */
    private static String stringConstant7() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant8() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant9() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant10() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cells 12 to 15 serve the third move in the same order.
     */
    private static String stringConstant11() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant12() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String stringConstant13() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        return (String) linkage.get();
    }

    /**
     * Cell 15 is the last of the 16 cells; adding another accessor would need a larger array.
     */
    private static String stringConstant14() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        return (String) linkage.get();
    }
}
