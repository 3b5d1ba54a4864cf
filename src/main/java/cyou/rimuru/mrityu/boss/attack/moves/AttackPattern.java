/*
 * Defines one three-phase boss move and registers it. build sets each phase's timing and two
 * target points, then addPhase attaches three slots for each of the two bands, and each slot pairs
 * a hit shape with a carve callback. The callbacks read the step context's target points when they
 * run. The line slot gets its facing from facingVector and computeDirection, so its shape and its
 * strike ends agree. String constants are resolved lazily through a bootstrap handle and cached
 * once per slot in Linkage's shared atomic array.
 */
package cyou.rimuru.mrityu.boss.attack.moves;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.phys.Vec3;

/**
 * A three-phase boss move. Each phase adds, for both bands, a triad of slots:
 * a small area struck at each target point, a line struck along the trail's
 * facing, and a square area around the first target point.
 */
public final class AttackPattern {

    private AttackPattern() {}

    /**
     * Resolved during class initialisation, so a LinkageError stored in cell 0 is thrown while
     * AttackPattern initialises.
     */
    public static final String NAME = stringConstant0();
    /**
     * Half-size of the point boxes, half-width of the area square and radius of each point strike.
     */
    public static final double SMALL_RADIUS = 5.0;
    /**
     * Length of each line box and radius of each branch strike; 1.5 times it gives the 18-block
     * facing reach.
     */
    public static final double LARGE_RADIUS = 12.0;
    private static final double UNIT = 1.0;
    /**
     * Passed to carveSphere as the bound; the column predicate in hitArea narrows it to the
     * square.
     */
    private static final double AREA_REACH = 64.0;
    /**
     * Adds half a block to block coordinates so hitArea tests column centres rather than corners.
     */
    private static final double LINE_PROBE_HALF = 0.5;
    private static final double ANCHOR_WIDTH = 2.0;

    // target points struck per phase
    private static final int[] PHASE_HITS = {1, 2, 2};
    // line segments per phase: one forward, or forward and back
    private static final int[] SEGMENTS_HIT = {1, 1, 2};
    /**
     * Indexed by slot position in addPhase (point, line, area), not by phase, so every phase uses
     * widths 7, 7 and 6.
     */
    private static final float[] LINE_WIDTHS = {7.0F, 7.0F, 6.0F};
    // slot ids per phase: { point hit, line hit, square area }
    private static final int[][] PHASE_SLOTS = {{0, 24, 48}, {0, 24, 48}, {0, 24, 48}};

    /**
     * Each addPhase call comes right after the builder calls for that phase's timing and points,
     * with index phase minus one, so the slot tables line up with phases 1 to 3.
     */
    public static void build(cyou.rimuru.mrityu.boss.attack.AttackRegistry seq) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder b = cyou.rimuru.mrityu.boss.attack.MoveDefinition.builder(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.for_, 7, stringConstant4())
                .textKeys(stringConstant2(), stringConstant3()).icon(stringConstant1())
                .windup(40).duration(90)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 0.0F))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 1.0F));
        addPhase(b, 0);
        b.phase(2).windup(40).duration(90)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 0.0F))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 1.0F));
        addPhase(b, 1);
        b.phase(3).windup(40).duration(90)
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 0.0F))
                .point(cyou.rimuru.mrityu.boss.attack.TargetPoint.target(-40, 1.0F));
        addPhase(b, 2);
        // Registration happens once, after all three phases have their slots.
        seq.register(b.forAllPhases().stages(2, 3, 4).int__2().everyone().try_().byte_().area());
    }

    /** Attaches one phase's triad of slots, once for each of the two bands. */
    private static void addPhase(cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveBuilder b, int phase) {
        // Every row holds the same ids, so all three phases use slots 0, 24 and 48, and both bands
        // reuse them.
        int[] s = PHASE_SLOTS[phase];
        for (int band = 0; band < 2; band++) {
            if (band == 0) b.firstBand();
            else b.secondBand();
            // The point shape is built once here because it depends only on the phase's hit count.
            b.hit(s[0], 8, phaseShape(phase), LINE_WIDTHS[0], 0.0, 0);
            b.carve(s[0], ctx -> hitPoints(ctx, phase));
            // This shape is supplied as a callback taking the step context, because the facing
            // depends on the target points at run time.
            b.deferredHit(s[1], 8, ctx -> lineShape(ctx, phase), LINE_WIDTHS[1], 0.0, 0);
            b.carve(s[1], ctx -> hitBranches(ctx, phase));
            b.hit(s[2], 8, pointShape(), LINE_WIDTHS[2], 0.0, 0);
            b.carve(s[2], AttackPattern::hitArea);
        }
    }

    // ── Shapes ────────────────────────────────────────────────────────────────

    private static cyou.rimuru.mrityu.boss.attack.Shape phaseShape(int phase) {
        // Phase 0 has one hit and gets a single box on weld 0; phases 1 and 2 add a second box on
        // weld 1.
        cyou.rimuru.mrityu.boss.attack.Shape.Box first = makeAnchor(0, Vec3.ZERO, SMALL_RADIUS);
        if (PHASE_HITS[phase] < 2) return first;
        return new cyou.rimuru.mrityu.boss.attack.Shape.Composite(new cyou.rimuru.mrityu.boss.attack.Shape[]{
                first,
                makeAnchor(1, Vec3.ZERO, SMALL_RADIUS)});
    }

    /**
     * The line along the trail's facing, mirrored backwards as well when the
     * phase has two segments.
     */
    private static cyou.rimuru.mrityu.boss.attack.Shape lineShape(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx, int phase) {
        // The same facing is used by hitBranches, so the box and the strike ends line up.
        Vec3 facing = facingVector(ctx);
        cyou.rimuru.mrityu.boss.attack.Shape.Box first = makeAnchor(0, facing, LARGE_RADIUS);
        // Only phase 2 has two segments; its second box reuses weld 0 with the reversed facing.
        if (SEGMENTS_HIT[phase] < 2) return first;
        return new cyou.rimuru.mrityu.boss.attack.Shape.Composite(new cyou.rimuru.mrityu.boss.attack.Shape[]{
                first,
                makeAnchor(0, facing.reverse(), LARGE_RADIUS)});
    }

    /** The square area around the first target point. */
    private static cyou.rimuru.mrityu.boss.attack.Shape pointShape() {
        return new cyou.rimuru.mrityu.boss.attack.Shape.Wall(0, new Vec3[]{Vec3.ZERO}, SMALL_RADIUS, true, 256.0);
    }

    /** One anchored shape of the given length. */
    private static cyou.rimuru.mrityu.boss.attack.Shape.Box makeAnchor(int weld, Vec3 arrow, double length) {
        // The length is passed in two argument positions and the width is fixed at ANCHOR_WIDTH.
        return new cyou.rimuru.mrityu.boss.attack.Shape.Box(weld, arrow, length, ANCHOR_WIDTH,
                length, 0.0, Vec3.ZERO);
    }

    /**
     * The facing derived from the caster and the target trail; without a first
     * target point it falls back to straight ahead.
     */
    private static Vec3 facingVector(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx) {
        Vec3 first = firstPoint(ctx);
        Vec3[] points = ctx.do__3();
        // A missing second point is passed as null, and computeDirection then falls back to the
        // direction from the caster.
        Vec3 second = points != null && points.length > 1 ? points[1] : null;
        // With no first point the facing is (0, 0, 18).
        return first == null ? new Vec3(0.0, 0.0, LARGE_RADIUS * 1.5) : computeDirection(ctx.do__2().centre(), first, second);
    }

    /** The horizontal trail direction, scaled so its larger axis reaches 18 blocks. */
    public static Vec3 computeDirection(Vec3 caster, Vec3 anchor, Vec3 last) {
        double vx = 0;
        double vz = 0;
        if (last != null) {
            vx = last.x - anchor.x;
            vz = last.z - anchor.z;
        }
        // too short a trail: use the direction from the caster to the anchor
        if (vx * vx + vz * vz < 0.25) {
            vx = anchor.x - caster.x;
            vz = anchor.z - caster.z;
        }
        double len = Math.sqrt(vx * vx + vz * vz);
        // If the caster also stands on the anchor, the direction falls back to +z, giving (0, 0,
        // 18).
        if (len < 1e-06) {
            vx = 0.0;
            vz = UNIT;
            len = UNIT;
        }
        double ux = vx / len;
        double uz = vz / len;
        // scale so the larger axis component is 18 blocks
        double reach = LARGE_RADIUS * 1.5 / Math.max(Math.abs(ux), Math.abs(uz));
        return new Vec3(ux * reach, 0.0, uz * reach);
    }

    /** The number of line segments the move's current phase fires. */
    public static int hitCount(cyou.rimuru.mrityu.boss.attack.MoveDefinition move) {
        return SEGMENTS_HIT[phaseIndex(move)];
    }

    /** The move's phase as an index, clamped to the slot table. */
    private static int phaseIndex(cyou.rimuru.mrityu.boss.attack.MoveDefinition move) {
        // phaseNumber is 1-based: 1 maps to 0, and out-of-range values clamp, so 0 gives 0 and 5
        // gives 2.
        return Math.max(0, Math.min(PHASE_SLOTS.length - 1, move.phaseNumber - 1));
    }

    // the first target point, or null when there is none
    private static Vec3 firstPoint(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx) {
        Vec3[] points = ctx.do__3();
        return points != null && points.length > 0 ? points[0] : null;
    }

    /** Strikes a small area at each of the phase's target points. */
    private static void hitPoints(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx, int phase) {
        Vec3[] points = ctx.do__3();
        // Loops once in phase 0 and twice in phases 1 and 2, and skips any point that is absent or
        // null instead of failing.
        for (int i = 0; i < PHASE_HITS[phase]; i++) {
            if (points == null || i >= points.length || points[i] == null) continue;
            cyou.rimuru.mrityu.boss.attack.IIIl.carveCube(ctx.do_(), points[i], SMALL_RADIUS, 3);
        }
    }

    /**
     * Strikes at the far end of the facing line from the first target point,
     * and at the mirrored end when the phase has two segments.
     */
    private static void hitBranches(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx, int phase) {
        Vec3 anchor = firstPoint(ctx);
        // Without a first point nothing is struck.
        if (anchor == null) return;
        Vec3 facing = facingVector(ctx);
        // With facing (13.5, 0, 18) the strike lands 13.5 blocks along x and 18 along z from the
        // anchor.
        cyou.rimuru.mrityu.boss.attack.IIIl.carveCube(ctx.do_(),
                anchor.add(facing), LARGE_RADIUS, 3);
        if (SEGMENTS_HIT[phase] > 1) cyou.rimuru.mrityu.boss.attack.IIIl.carveCube(ctx.do_(),
                anchor.subtract(facing), LARGE_RADIUS, 3);
    }

    /** Strikes every block column whose centre lies in the small square around the first point. */
    private static void hitArea(cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext ctx) {
        Vec3 anchor = firstPoint(ctx);
        if (anchor == null) return;
        // The predicate takes the larger of the x and z centre distances. For anchor x 10.5,
        // columns 5 to 15 pass, giving an 11 by 11 square.
        cyou.rimuru.mrityu.boss.attack.IIIl.carveSphere(ctx.do_(), anchor, AREA_REACH,
                (vx, vz) -> Math.max(Math.abs(vx + LINE_PROBE_HALF - anchor.x),
                        Math.abs(vz + LINE_PROBE_HALF - anchor.z)) <= SMALL_RADIUS);
    }

    /**
     * Its parameters match bootstrapType: a lookup, a name, a result type and an encoded string.
     */
    private static Object unscramble(MethodHandles.Lookup caller, String name, Class<?> type, String cipher) {
        // Addition binds tighter than XOR, so the class-name and name hashes are combined first
        // and the constant is mixed in last.
        int seed = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x3D2B85FA;
        char[] ch = cipher.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            // Each character advances a linear congruential seed and is XORed with its upper bits,
            // so decoding depends on position as well as on the names.
            seed = seed * 1103515245 + 12345;
            ch[i] ^= seed >>> 16;
        }
        if (type == long.class) {
            // A long packs the first four decoded characters at 16 bits each, and an int packs the
            // first two; any other type gets an interned string.
            return ((long) ch[0] << 48) | ((long) ch[1] << 32) | ((long) ch[2] << 16) | ch[3];
        }
        if (type == int.class) return (ch[0] << 16) | ch[1];
        return new String(ch).intern();
    }

    /**
     * Caches one resolution result per constant slot; slot 1 holds the bootstrap handle and slots
     * 0 and 2 to 5 hold the strings.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) { this.value = value; this.error = error; }

        static Linkage keep(int slot, Object value, java.lang.LinkageError error) {
            // compareAndSet lets only the first result land, so callers that race all return the
            // same stored cell.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A failed resolution is kept and rethrown on every later call instead of being
            // retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle init, Object... args) {
            try {
                Object site = init.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // The call site's target type must equal the type passed as the third argument.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error pass) {
                throw pass;
            } catch (java.lang.Throwable error) {
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle init, Object... args) {
            try {
                // The handle must take at least two parameters and a Lookup first, or the call
                // fails before invoking.
                if (init.type().parameterCount() < 2
                        || init.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // Passing the result through an identity handle for the requested class converts
                // it to that type, and a mismatch surfaces as a wrapped failure.
                return MethodHandles.identity((Class<?>) args[2]).invoke(init.invokeWithArguments(args));
            } catch (java.lang.Error pass) {
                throw pass;
            } catch (java.lang.Throwable error) {
                throw new java.lang.BootstrapMethodError(error);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The unchecked cast lets a checked throwable escape without being declared.
            throw (T) error;
        }

        static java.lang.LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            // A cause that is already a LinkageError is returned as it is.
            if (reflectiveFailure.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflectiveFailure.getCause();
            }
            // Starts from a general error; the later checks replace it with the access, method or
            // field variant when they match.
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(reflectiveFailure.getMessage());
            if (reflectiveFailure instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(reflectiveFailure.getMessage());
            }
            // The cause is set to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            error.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
            return error;
        }
    }

    private static String stringConstant0() {
        Linkage linked = Linkage.cells.get(0);
        // Two threads may both resolve here, but keep stores only the first result and both return
        // it.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Failures are turned into LinkageErrors and cached, so later string lookups
                // rethrow the same error.
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(AttackPattern.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        final Class<?>[] inserted0 = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.Class.class, java.lang.String.class};
        // Describes a static method taking a lookup, a name, a class and a string and returning
        // Object.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, inserted0);
    }

    /**
     * Same lazy pattern as stringConstant0, using cell 2.
     */
    private static String stringConstant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same pattern using cell 5; build needs this value before any other call on the builder.
     */
    private static String stringConstant4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", java.lang.String.class, ""), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }
}
