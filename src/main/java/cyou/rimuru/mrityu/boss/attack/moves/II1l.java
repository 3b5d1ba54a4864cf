/*
 * Defines a four-phase boss ring attack and registers it with an AttackRegistry. build configures
 * one MoveBuilder phase by phase: each phase adds deferred hits per band whose Shape is computed
 * later from the step context, and then a ring carve is added for each band. Some values
 * (ringCount, tickDuration, the text keys, icon, move id and seed factors) come from lazy loaders
 * that cache each result or error in a shared Linkage cell. ML turns stored character data into an
 * int, long or String by xoring it with a generated sequence.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.TargetPoint;
import cyou.rimuru.mrityu.boss.attack.LayoutHash;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.AttackRegistry;
import net.minecraft.world.phys.Vec3;

public final class II1l {
    /**
     * Filled during class initialisation through loadInt0, so any cached error surfaces when the
     * class is first used.
     */
    public static final int ringCount = loadInt0();
    public static final double radius = 5.0D;
    public static final double spread = 0.8D;
    public static final double maxRange = 256.0D;
    public static final int tickDuration = loadInt1();
    private static final double speed = 1.2D;
    private static final double minHeight = 4.0D;
    private static final double height = 12.0D;
    /**
     * Equals 0.17 radians expressed in degrees, about 9.74; angleB is 0.14 radians, about 8.02.
     * One of them is passed as the direction to addRing and createPattern.
     */
    private static final double angleA = Math.toDegrees(0.17D);
    private static final double angleB = Math.toDegrees(0.14D);
    /**
     * Same value as the jitter bound written literally in positions.
     */
    private static final double phaseOffset = 22.0D;
    private static final double knockback = 0.75D;

    private II1l() {
    }

    public static void build(AttackRegistry out) {
        // Phase one sets windup 30 and duration 50, and its target point is offset by -30, the
        // negative of the windup; each later phase repeats this pairing.
        MoveDefinition.MoveBuilder builder = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 3, loadString5()).textKeys(loadString3(), loadString4()).icon(loadString2()).windup(30).duration(50).point(TargetPoint.boss(-30));
        // One hit at slot 0 with offset 17; phases 2 and 3 split the same total offset of 17
        // across two or three hits (8.5+8.5 and 6+6+5).
        addRing(builder, new int[]{0}, new float[]{17.0F}, angleA);
        builder.phase(2).windup(28).point(TargetPoint.boss(-28));
        addRing(builder, new int[]{0, 16}, new float[]{8.5F, 8.5F}, angleA);
        // Phase three lengthens the duration to 62.
        builder.phase(3).windup(26).duration(62).point(TargetPoint.boss(-26));
        addRing(builder, new int[]{0, 14, 28}, new float[]{6.0F, 6.0F, 5.0F}, angleA);
        builder.phase(4).windup(24).point(TargetPoint.boss(-24));
        // Phase four packs its slots closer (12 apart instead of 14) and switches to angleB,
        // matching angleFor for phase numbers of 4 and above.
        addRing(builder, new int[]{0, 12, 24}, new float[]{6.0F, 6.0F, 5.0F}, angleB);
        builder.forAllPhases();

        // Two passes mirror addRing: the first band, then the second, each adding a slot-0 carve
        // that runs drawEntity.
        for(int i = 0; i < 2; ++i) {
            if (i == 0) {
                builder.firstBand();
            } else {
                builder.secondBand();
            }

            builder.carve(0, II1l::drawEntity);
        }

        // forAllPhases is called again before the stage list 1 to 4 is set and the finished
        // definition is registered.
        out.register(builder.forAllPhases().stages(1, 2, 3, 4).int__2().byte_().area());
    }

    /**
     * Phases below 4 get angleA; phase 4 or higher gets angleB.
     */
    public static double angleFor(MoveDefinition ctx) {
        return ctx.phaseNumber >= 4 ? angleB : angleA;
    }

    /**
     * Keeps the magnitude and picks the sign from a hash of the salted seed: values under 0.5 give
     * -amount, others give amount.
     */
    public static double randomSign(long seed, double amount) {
        return LayoutHash.unitHash(0, 0, LayoutHash.seedSalt(seed), 1) < 0.5D ? -amount : amount;
    }

    /**
     * Writes three angles into out, so out needs at least three slots, and returns that same
     * array. Each angle is base plus i times 120, plus jitter of up to 22 either way, plus a
     * shared shift. For example, base 100, i = 1, zero jitter and shift 9.74 give 229.74 before
     * Shape.do__17 is applied.
     */
    public static double[] positions(long seed, int slot, double direction, double[] out) {
        int lane = LayoutHash.seedSalt(seed);
        double base = 360.0D * LayoutHash.unitHash(0, 0, lane, 0);
        // The shift uses one sign for all three angles, so the whole triple rotates together by
        // direction times slot.
        double start = randomSign(seed, direction) * slot;

        for(int i = 0; i < 3; ++i) {
            // Different hash arguments (index i+1, channel 2) keep the jitter draws apart from the
            // channel-0 base and the channel-1 sign draw.
            double jitter = (LayoutHash.unitHash(i + 1, 0, lane, 2) - 0.5D) * 2.0D * 22.0D;
            out[i] = cyou.rimuru.mrityu.boss.attack.Shape.do__17(base + i * 360.0D / 3.0D + jitter + start);
        }

        return out;
    }

    /**
     * Adds one deferred hit per slot for each of the two bands; slots and offsets are paired by
     * index, so offsets must be at least as long as slots.
     */
    private static void addRing(MoveDefinition.MoveBuilder builder, int[] slots, float[] offsets, double direction) {
        for(int carrier = 0; carrier < 2; ++carrier) {
            if (carrier == 0) {
                builder.firstBand();
            } else {
                builder.secondBand();
            }

            for(int i = 0; i < slots.length; ++i) {
                // The lambda needs an effectively final copy. It captures the array index (0, 1,
                // 2), not slots[i], so each hit's position shift grows with its index.
                final int slot = i;
                builder.deferredHit(slots[i], 314, (ctx) -> {
                    return createPattern(ctx, slot, direction);
                }, offsets[i], 0.0D, 0);
            }
        }

    }

    private static cyou.rimuru.mrityu.boss.attack.Shape createPattern(MoveDefinition.StepContext ctx, int slot, double direction) {
        // Long multiply and add wrap on overflow. The seed depends on ctx.do__7() and the two
        // loaded factors.
        long seed = ctx.do__7() * loadLong6() + loadLong7();
        // A fresh three-element array is allocated per call, so no buffer is shared between hits.
        double[] seeds = positions(seed, slot, direction, new double[3]);
        // The literals repeat the values of radius, spread, maxRange, speed, minHeight and height.
        return new cyou.rimuru.mrityu.boss.attack.Shape.Expanding(0, 5.0D, 0.8D, 256.0D, 1.2D, 4.0D, 12.0D, seeds, direction);
    }

    private static void drawEntity(MoveDefinition.StepContext ctx) {
        Vec3[] target = ctx.do__3();
        // Uses the first target point only when the array is non-null and non-empty and its first
        // entry is non-null; otherwise it falls back to the centre from ctx.do__2().
        Vec3 spot = target != null && target.length > 0 && target[0] != null ? target[0] : ctx.do__2().centre();
        // Radius 5.0 and 0.75 repeat the radius and knockback field values.
        cyou.rimuru.mrityu.boss.attack.IIIl.carveRing(ctx.do_(), spot, 5.0D, 0.75D, 2);
    }

    // Decodes a constant by xoring its characters with a generator seeded from the class and call names.
    private static Object ML(MethodHandles.Lookup lookup, String name, Class cl, String data) {
        // Addition binds tighter than xor, so the class and name hashes are combined first and the
        // result is then xored with the mask.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2890519f;
        char[] cs = data.toCharArray();

        for(int i = 0; i < cs.length; ++i) {
            // Linear congruential step with int wrap-around. The top 16 bits of the state are
            // xored into each char, and the compound assignment narrows the result back to a char.
            state = state * 1103515245 + 12345;
            cs[i] ^= state >>> 16;
        }

        Object it;
        // A long packs the first four chars high to low, 16 bits each; an int uses the first two,
        // so data must be at least that long. Any other class yields an interned String.
        if (cl == long.class) {
            it = (long)cs[0] << 48 | (long)cs[1] << 32 | (long)cs[2] << 16 | cs[3];
        } else if (cl == int.class) {
            it = cs[0] << 16 | cs[1];
        } else {
            it = new String(cs).intern();
        }

        return it;
    }

    /**
     * Pattern shared by every loader: read the cell, resolve only if it is empty, and cache the
     * value or LinkageError. The cached error is then rethrown by get on every later call. Errors
     * of other kinds are not cached.
     */
    private static int loadInt0() {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0, null, err);
            }
        }

        return (int)cell.get();
    }

    /**
     * Cell 1 holds the handle that every constant loader passes to Linkage.constant. Reflective
     * failures are converted to the matching LinkageError first.
     */
    private static MethodHandle loadHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(II1l.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                cell = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                cell = Linkage.keep(1, null, err);
            }
        }

        return (MethodHandle)cell.get();
    }

    /**
     * (Lookup, String, Class, String) returning Object, the same shape as ML.
     */
    private static MethodType bootstrapType() {
        Class<?>[] frame = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, frame);
    }

    /**
     * Cell 2, read into tickDuration.
     */
    private static int loadInt1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(2, null, err);
            }
        }

        return (int)cell.get();
    }

    /**
     * Cell 3, the builder's icon.
     */
    private static String loadString2() {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(3, null, err);
            }
        }

        return (String)cell.get();
    }

    /**
     * Cells 4 and 5 supply the two textKeys arguments.
     */
    private static String loadString3() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(4, null, err);
            }
        }

        return (String)cell.get();
    }

    private static String loadString4() {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(5, null, err);
            }
        }

        return (String)cell.get();
    }

    /**
     * Cell 6, the last argument to MoveDefinition.builder.
     */
    private static String loadString5() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(6, null, err);
            }
        }

        return (String)cell.get();
    }

    /**
     * Cells 7 and 8 are the multiplier and addend in createPattern's seed.
     */
    private static long loadLong6() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(7, null, err);
            }
        }

        return (long)cell.get();
    }

    private static long loadLong7() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.constant(loadHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(8, null, err);
            }
        }

        return (long)cell.get();
    }

    // Caches each resolved constant or the error raised while resolving it.
    private static final class Linkage {
        /**
         * Nine slots, one per loader index from 0 to 8.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet means the first stored result wins when threads race, and every caller
            // returns that stored cell rather than its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle runtime, Object... args) {
            try {
                Object out = runtime.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return out;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle runtime, Object... args) {
            try {
                // Rejects handles with fewer than two parameters or without Lookup first. args[2]
                // is the requested result class.
                if (runtime.type().parameterCount() < 2 || runtime.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object value = runtime.invokeWithArguments(args);
                    // Invoking the identity of the requested class converts the Object result to
                    // that type, so a mismatched value fails and is wrapped in
                    // BootstrapMethodError.
                    return MethodHandles.identity((Class<?>)args[2]).invoke(value);
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type chooses the error,
         * defaulting to IncompatibleClassChangeError, and the original cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            } else {
                LinkageError out = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    out = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(err.getMessage());
                }

                out.initCause(err.getCause() == null ? err : err.getCause());
                return out;
            }
        }

        /**
         * The unchecked cast lets any throwable, checked or not, escape without a throws clause.
         * The declared return value is never produced.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T)err;
        }
    }
}
