/*
 * Models boss attack areas as signed-distance fields. Each record variant takes a position, the
 * player's height, an AttackFrame context, an anchor array and a tick count, and returns a distance that
 * is zero or negative inside. Each also reports a centre, a bounding box and how many ticks its
 * motion lasts. Most variants find their origin through resolveAnchor or resolveOffset, combine
 * horizontal and vertical terms with max (intersection), and pass the result through
 * adjustDistance so that points beyond a reach computed by AttackMath report outside. Composite combines
 * its parts with min (union). The helpers are stateless; the only shared state is the two-slot
 * Linkage cache that computes LINKED_VALUE once when the interface initialises.
 */
package cyou.rimuru.mrityu.boss.attack;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Attack area as a signed-distance field over the XZ plane, with optional vertical bands.
 *
 * <p>Conventions:
 * <ul>
 *   <li>Distances are negative inside and positive outside; only the sign is meant to be exact.</li>
 *   <li>Points a shape needs are referenced by index into the anchor array.</li>
 *   <li>{@code t} is ticks since the attack armed; moving shapes are evaluated from it.</li>
 * </ul>
 */
public sealed interface Shape
    permits Shape.Circle, Shape.Curve, Shape.Wedge, Shape.Expanding, Shape.Box, Shape.IIll,
            Shape.Composite, Shape.Anchored, Shape.Line, Shape.Orbit, Shape.Wall, Shape.Rings {

    /** Vertical extent used for boxes that ignore height. */
    double MIN_Y = -4096;
    /**
     * Paired with MIN_Y; bounds(..., true) and the variants that ignore height put these two
     * values in place of the real vertical limits.
     */
    double MAX_Y = 4096;
    /** Integer constant resolved through {@link #p} when the interface initialises. */
    int LINKED_VALUE = constantValue();

    // ------------------------------------------------------------------
    // The one query everything reads
    // ------------------------------------------------------------------

    /**
     * Signed distance from {@code pos} to this shape, with vertical bands applied.
     */
    default double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        // Delegates with area=false, so shapes that have vertical bands apply them, and a point at
        // the right XZ but the wrong height reports outside.
        return distance(pos, playerHeight, ctx, anchors, t, false);
    }

    /**
     * Signed distance in two modes. {@code area=false} keeps the vertical bands; {@code area=true}
     * ignores them and measures the horizontal footprint only.
     */
    double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t, boolean area);

    /** Representative centre point. */
    Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t);

    /** Ticks of motion the shape needs; 0 for static shapes. */
    default int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
        // Only Expanding, Line, Orbit and Composite override this; Anchored forwards it to its
        // inner shape, and every other variant keeps 0.
        return 0;
    }

    default boolean contains(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        // A distance of exactly 0 counts as inside, so a point on the boundary is a hit.
        return distance(pos, playerHeight, ctx, anchors, t) <= 0;
    }

    /** Containment with optional footprint-only mode. */
    default boolean contains(
        Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t, boolean area) {
        // Same threshold as the three-argument form; with area=true the banded shapes ignore
        // height, so only the footprint decides.
        return distance(pos, playerHeight, ctx, anchors, t, area) <= 0;
    }

    /** Bounding box of the shape. */
    AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t);

    /** Bounding box; with {@code area} it spans the full vertical range. */
    default AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t, boolean area) {
        // Computes the ordinary box first so that area mode keeps the shape's exact XZ extent.
        AABB b = bounds(ctx, anchors, t);
        // Only Y is widened, which matches distance(..., area=true) ignoring the vertical bands.
        return area ? new AABB(b.minX, MIN_Y, b.minZ, b.maxX, MAX_Y, b.maxZ) : b;
    }

    // ------------------------------------------------------------------
    // Anchors and orientation — shared plumbing each variant builds on
    // ------------------------------------------------------------------

    static Vec3 resolveAnchor(int anchor, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
        // Index -2 is reserved and read from the context instead of the anchor array.
        if (anchor == -2) {
            return ctx.groundedCentre();
        }
        // A stored anchor is used only when the array is non-null, the index is in range and the
        // slot is non-null. Negative indices other than -2, a missing array or an empty slot all
        // fall through.
        if (anchors != null && anchor >= 0 && anchor < anchors.length && anchors[anchor] != null) {
            return anchors[anchor];
        }
        // Shared fallback for every unresolved index, so a shape given no anchors at all still has
        // a position.
        return ctx.centre();
    }

    static Vec3 resolveOffset(int anchor, Vec3 offset, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
        // The offset is scaled by ctx.do__6() before ctx.for_ transforms it, and only then is it
        // added to the resolved anchor. Swapping the two steps would change the result whenever
        // ctx.for_ is not linear in scale.
        return resolveAnchor(anchor, ctx, anchors).add(ctx.directionToWorld(offset.scale(ctx.scale())));
    }

    /** Horizontal unit direction for a yaw. */
    static Vec3 direction(double yawRad) {
        // Yaw 0 gives (0, 0, 1) and yaw π/2 gives (-1, 0, 0); the result always has length 1 and Y
        // = 0.
        return new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
    }

    /** Rotate an arena-local vector about +Y. */
    static Vec3 rotateY(Vec3 local, double rad) {
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        // Rotating (1, 0, 0) by π/2 gives (0, 0, 1). Rotating direction(0) by any yaw gives
        // direction(yaw), so the two helpers agree on handedness. Y passes through untouched.
        return new Vec3(local.x * c - local.z * s, local.y, local.x * s + local.z * c);
    }

    /** Distance outside a 1-D interval; <= 0 when inside. */
    static double bandDistance(double v, double lo, double hi) {
        // With lo = 0 and hi = 2: v = -1 gives 1, v = 3 gives 1, and v = 1 gives -1e9. Inside, the
        // value is not a depth; the huge negative is there so that max with another term lets that
        // term decide.
        return v < lo ? lo - v : v > hi ? v - hi : -1e9;
    }

    /**
     * Leaves {@code raw} unchanged while {@code AttackMath.fade(run, reach)} exceeds 0.08; otherwise keeps
     * the result at least {@code run - AttackMath.cutoffDistance(reach)} and positive.
     */
    private static double adjustDistance(double raw, double run, double reach) {
        // Above the 0.08 threshold the raw signed distance is returned unchanged, so containment
        // works normally.
        if (cyou.rimuru.mrityu.boss.attack.AttackMath.fade(run, reach) > 0.08) {
            return raw;
        }
        // Otherwise the result is always positive, so the point can never be inside. For example,
        // raw = -3, run = 10 and a do__2 result of 4 give max(-3, max(0.01, 6)) = 6; raw = -3, run
        // = 2 gives 0.01.
        return Math.max(raw, Math.max(0.01, run - cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(reach)));
    }

    /**
     * Smallest distance to a segment over three sample heights of the player's body.
     */
    static double minDistanceSweep(Vec3 pos, double playerHeight, Vec3 a, Vec3 b) {
        // Holds the smallest distance found so far, despite its name.
        double worst = Double.MAX_VALUE;
        for (int k = 0; k < 3; k++) {
            // Samples at 0.15, 0.5 and 0.85 of the height; with a height of 1.8 the samples sit
            // 0.27, 0.9 and 1.53 above pos, so the feet, middle and head are all tested.
            double y = playerHeight * (0.15 + 0.35 * k);
            worst = Math.min(worst, distanceToSegment(pos.add(0, y, 0), a, b));
        }
        return worst;
    }

    static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len = ab.lengthSqr();
        // Projects p onto the segment and clamps the parameter to [0, 1]. With a = (0,0,0), b =
        // (10,0,0) and p = (12,0,3), t = 120/100 = 1.2 is clamped to 1 and the distance is √13 ≈
        // 3.61. A near-zero-length segment uses a itself, which avoids dividing by zero.
        double t = len < 1e-9
            ? 0
            : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len));
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /** Bearing from the arena centre to a point, degrees, in model space. */
    static double angleDegrees(Vec3 p, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx) {
        // The point is first offset by ctx.for__2() and then passed through ctx.if_, so the
        // bearing is taken in whatever frame ctx.if_ returns.
        Vec3 rel = ctx.toLocal(ctx.centre().add(p));
        // atan2(x, z) makes +Z bearing 0 and +X bearing 90, the same convention as the (sin, 0,
        // cos) vector in Wedge.center.
        return Math.toDegrees(Math.atan2(rel.x, rel.z));
    }

    static double wrapDegrees(double deg) {
        double d = deg % 360;
        // Java % keeps the dividend's sign, so 370 gives 10, 190 gives -170, -190 gives 170 and
        // -540 gives -180. Results stay within [-180, 180] for any finite input.
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    private static AABB boxAround(Vec3 centre, double radius, double below, double above) {
        // Pads 3 blocks below and 1 above the band, beyond the below/above extents, matching the
        // padding that Line.bounds uses.
        return new AABB(
            centre.x - radius,
            centre.y - below - 3.0,
            centre.z - radius,
            centre.x + radius,
            centre.y + above + 1.0,
            centre.z + radius);
    }

    /**
     * Bit mask of the anchor indices a shape reads.
     */
    static int flagsOf(Shape shape) {
        // Composite ORs its parts recursively. Columns reads no anchors, and Anchored evaluates
        // against its own pinned array, so both contribute 0 even when their inner shape names an
        // index.
        return switch (shape) {
            case Composite c -> {
                int mask = 0;
                for (Shape part : c.parts()) {
                    mask |= flagsOf(part);
                }
                yield mask;
            }
            case Circle s -> bitOf(s.anchor());
            case Wedge s -> bitOf(s.anchor());
            case Expanding s -> bitOf(s.anchor());
            case Box s -> bitOf(s.anchor());
            case IIll s -> 0;
            case Anchored s -> 0;
            case Curve s -> bitOf(s.startAnchor()) | bitOf(s.endAnchor());
            case Line s -> bitOf(s.anchor());
            case Orbit s -> bitOf(s.anchor());
            case Wall s -> bitOf(s.anchor());
            case Rings s -> bitOf(s.anchor());
        };
    }

    private static int bitOf(int anchor) {
        // Only indices 0 to 30 fit in a non-negative int mask. For example, anchor 3 gives 8,
        // while -1, -2 (the context point) and 31 or more give 0.
        return anchor >= 0 && anchor < 31 ? 1 << anchor : 0;
    }

    // Decodes an encoded constant for the given lookup and name.
    private static Object p(java.lang.invoke.MethodHandles.Lookup lk, String nm, Class typ, String enc) {
        // Seeds an int key from the lookup class's name hash, the name's hash and a fixed mask.
        // The key evolves as a linear congruential sequence, one step per character.
        int k = (lk.lookupClass().getName().hashCode() * 31 + nm.hashCode()) ^ 0x1cd29c83;
        char[] a = enc.toCharArray();
        for (int i = 0; i < a.length; i++) {
            k = k * 1103515245 + 12345;
            // Each character is XORed with the top bits of the current key, so the same enc string
            // gives different output for a different lookup class or name.
            a[i] ^= (k >>> 16);
        }
        if (typ == long.class) {
            // A long is rebuilt from the first four 16-bit characters, high to low. The input must
            // have at least four characters, or indexing throws.
            return (((long) a[0]) << 48) | (((long) a[1]) << 32) | (((long) a[2]) << 16) | a[3];
        }
        if (typ == int.class) {
            // An int takes the first two characters as its high and low halves; any other type
            // yields an interned String of every character.
            return (int) ((a[0] << 16) | a[1]);
        }
        return new String(a).intern();
    }
    private static int constantValue() {
        // Slot 0 caches the outcome, so this work runs at most once per successful or failed
        // attempt. A race is settled by Linkage.keep.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                // Invokes p through its handle with this interface's lookup, the name, int.class
                // and the encoded text. Linkage.constant checks the handle's shape and converts
                // the result to int.
                cell = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                    "QejR", int.class, "\u8e68\u304c"), null);
            } catch (LinkageError e) {
                // The error is stored rather than thrown here, so this and every later call
                // rethrow the same error from cell.get(). Because LINKED_VALUE calls this, that
                // happens during interface initialisation.
                cell = Linkage.keep(0, null, e);
            }
        }
        return (int) cell.get();
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the method handle for p, built the same way as slot 0 so that a lookup
        // failure is also remembered.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                    Shape.class, "p", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are converted to the matching LinkageError by failure, so
                // both catch paths store the same kind of error.
                cell = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cell = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Must match p's declared parameters exactly, in order, or findStatic finds no method.
        final Class<?>[] ps = {java.lang.invoke.MethodHandles.Lookup.class,
            String.class, Class.class, String.class};
        // Declares an Object return type to match p, which returns Long, Integer or String.
        return java.lang.invoke.MethodType.methodType(Object.class, ps);
    }
    /**
     * Holds either a value or an error, never replaced once stored; cells has one slot per cached
     * item, index 0 for the constant and 1 for the handle.
     */
    final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store its result. Reading the slot back
            // makes every racing thread return the same cell, even if its own result was
            // discarded.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the lookup.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Rejects any handle that does not take a Lookup first and at least one more
                // argument.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                    != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // args[2] is the requested Class. identity(...).invoke converts the bootstrap
                // result to that type, unboxing to int here, and throws if the result does not
                // fit.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                // Errors, including the LinkageErrors that constantValue stores, pass through
                // unwrapped.
                throw e;
            } catch (Throwable e) {
                // Any other throwable is wrapped in BootstrapMethodError, which is itself a
                // LinkageError and so reaches constantValue's catch.
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is reused as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below narrow it by exception
            // type, and the last match wins.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the underlying cause for diagnostics, or the reflection exception itself when
            // it has none.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }

    // ------------------------------------------------------------------
    // The names the rest of the code calls these by
    // ------------------------------------------------------------------

    default double do_(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
        boolean area) {
        return distance(pos, playerHeight, ctx, anchors, t, area);
    }

    default double do__2(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        return distance(pos, playerHeight, ctx, anchors, t);
    }

    default Vec3 do__3(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        return center(ctx, anchors, t);
    }

    default int do__4(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
        return delay(ctx, anchors);
    }

    default boolean do__5(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        return contains(pos, playerHeight, ctx, anchors, t);
    }

    default boolean do__6(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
        boolean area) {
        return contains(pos, playerHeight, ctx, anchors, t, area);
    }

    default AABB do__7(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
        return bounds(ctx, anchors, t);
    }

    default AABB do__8(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t, boolean area) {
        return bounds(ctx, anchors, t, area);
    }

    static Vec3 do__9(int anchor, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
        return resolveAnchor(anchor, ctx, anchors);
    }

    static Vec3 do__11(double yawRad) {
        return direction(yawRad);
    }

    static Vec3 do__12(Vec3 local, double rad) {
        return rotateY(local, rad);
    }

    static double do__15(Vec3 p, Vec3 a, Vec3 b) {
        return distanceToSegment(p, a, b);
    }

    static double do__16(Vec3 p, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx) {
        return angleDegrees(p, ctx);
    }

    static double do__17(double deg) {
        return wrapDegrees(deg);
    }

    static int do__18(Shape shape) {
        return flagsOf(shape);
    }

    // ------------------------------------------------------------------
    // Variants
    // ------------------------------------------------------------------

    /**
     * Ground disc around an anchor; the vertical position is ignored.
     */
    record Circle(int anchor, double radius) implements Shape {
        public int do__9() {
            return anchor;
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            // Only horizontal distance counts, and area is ignored, so both modes agree. With the
            // centre at (0,64,0), radius 5 and pos (3,70,4), the result is 5 - 5 = 0, which is
            // inside.
            return Math.hypot(pos.x - c.x, pos.z - c.z) - radius;
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            // Pads one block on each side horizontally and spans the full Y range, since the disc
            // has no height limit.
            return new AABB(
                c.x - radius - 1.0, MIN_Y, c.z - radius - 1.0,
                c.x + radius + 1.0, MAX_Y, c.z + radius + 1.0);
        }
    }

    /**
     * Beam of {@code width} from an offset start point toward an end anchor, optionally rotated by
     * {@code angle} and, when {@code length} is positive, fixed to that length.
     */
    record Curve(Vec3 startOffset, int endAnchor, double width, double length, double angle,
        int startAnchor) implements Shape {
        public int do__12() {
            return endAnchor;
        }

        public double for_() {
            return angle;
        }

        public int if__3() {
            return startAnchor;
        }

        public Vec3 startPoint(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx) {
            // With no anchor array, resolveOffset falls back to ctx.for__2() unless startAnchor is
            // -2.
            return startPoint(ctx, null);
        }

        public Vec3 startPoint(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            return resolveOffset(startAnchor, startOffset, ctx, anchors);
        }

        /**
         * The far end, after the turn and the length scaling. When the target coincides with the
         * start, the direction falls back to the context's default.
         */
        public Vec3 endPoint(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            Vec3 a = startPoint(ctx, anchors);
            Vec3 d = resolveAnchor(endAnchor, ctx, anchors).subtract(a);
            // When the target sits on the start, the direction would be undefined, so the
            // ctx.if__2() vector is used, scaled by at least 1.
            if (d.lengthSqr() < 1e-9) {
                d = ctx.forward().scale(Math.max(1, length));
            }
            if (angle != 0) {
                // angle is passed straight to rotateY, so it is in radians here, unlike Wedge's
                // degrees.
                d = rotateY(d, angle);
            }
            // With a positive length the end lies exactly that far from the start. For example,
            // start (0,0,0), target (3,0,4) and length 10 give (6,0,8); otherwise the end is the
            // target itself after rotation.
            return a.add(length > 0 ? d.normalize().scale(length) : d);
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 a = startPoint(ctx, anchors);
            Vec3 b = endPoint(ctx, anchors);
            // Area mode flattens all points to y = 0 for a purely horizontal test. Otherwise the
            // segment is tested at three body heights, and half the width is subtracted either
            // way.
            double inside = area
                ? distanceToSegment(new Vec3(pos.x, 0, pos.z), new Vec3(a.x, 0, a.z),
                    new Vec3(b.x, 0, b.z)) - width * 0.5
                : minDistanceSweep(pos, playerHeight, a, b) - width * 0.5;
            // Reach adjustment is measured horizontally from the start point.
            double run = Math.hypot(pos.x - a.x, pos.z - a.z);
            // A point too far from the start, as judged by adjustDistance, never counts as hit,
            // however close it is to the beam.
            return adjustDistance(inside, run, 640.0);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // Midpoint of the resolved beam, so it moves with the anchors and the length setting.
            return startPoint(ctx, anchors).lerp(endPoint(ctx, anchors), 0.5);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 a = startPoint(ctx, anchors);
            Vec3 b = endPoint(ctx, anchors);
            // Clamp the box to the reach the distance field is adjusted against.
            double reach = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(640.0);
            Vec3 spanVec = b.subtract(a);
            if (spanVec.length() > reach) {
                // Shortens the beam in the box only; distance still uses the full end point and
                // relies on adjustDistance beyond the reach.
                b = a.add(spanVec.normalize().scale(reach));
            }
            // Pads by width + 1 horizontally and adds 3 more below and above, to cover the beam's
            // thickness plus body height.
            return new AABB(a, b).inflate(width + 1.0, width + 1.0 + 3.0,
                width + 1.0);
        }
    }

    /** Annular sector around an offset origin, with a vertical band. */
    record Wedge(Vec3 center, double inner, double outer, double angle, double halfSpan,
        double below, double above, int anchor) implements Shape {

        public Vec3 origin(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            // The wedge's centre offset goes through resolveOffset, so it is scaled and
            // transformed by ctx before being added.
            return resolveOffset(anchor, center, ctx, anchors);
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 o = origin(ctx, anchors);
            Vec3 rel = new Vec3(pos.x - o.x, 0, pos.z - o.z);
            double r = rel.length();
            // Positive outside the annulus and negative inside. With inner 2 and outer 6: r = 1
            // gives 1, r = 4 gives -2 and r = 8 gives 2.
            double radial = Math.max(inner - r, r - outer);
            // The bearing difference is wrapped to [-180, 180] before halfSpan is subtracted, so a
            // wedge crossing ±180 still works. angle and halfSpan are in degrees.
            double dAngle = Math.abs(wrapDegrees(angleDegrees(rel, ctx) - angle)) - halfSpan;
            // Angular overshoot measured as a chord, capped at 90 degrees.
            double angular = dAngle <= 0
                ? -1e9 : r * Math.sin(Math.toRadians(Math.min(90.0, dAngle)));
            // The band's lower edge is lowered by playerHeight, so a player whose feet are below
            // the band but whose head reaches into it still counts.
            double vertical = area ? -1e9 : bandDistance(pos.y, o.y - below - playerHeight, o.y + above);
            // Max intersects the three terms: the point must be inside the annulus, the angular
            // span and the band together.
            return Math.max(Math.max(radial, angular), vertical);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 o = origin(ctx, anchors);
            double yaw = Math.toRadians(angle);
            // The (sin, 0, cos) direction follows angleDegrees' bearing convention and goes
            // through ctx.for_. Scaling by the mean radius places the point midway across the
            // annulus.
            return o.add(ctx.directionToWorld(new Vec3(Math.sin(yaw), 0, Math.cos(yaw)))
                .scale((inner + outer) * 0.5));
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // Squares off the outer radius plus one block, so it holds any span and rotation.
            return boxAround(origin(ctx, anchors), outer + 1, below, above);
        }
    }

    /**
     * Ring whose radius moves from {@code base} at {@code rate} blocks per tick toward
     * {@code limit}; {@code thickness} is its width. {@code angles} (degrees, model space) are gap
     * bearings, each {@code tolerance} wide, that the ring does not cover.
     */
    record Expanding(int anchor, double base, double rate, double limit, double thickness,
        double below, double above, double[] angles, double tolerance) implements Shape {

        public double radiusAt(float t) {
            if (rate == 0) {
                // A rate of 0 means a fixed ring, and t is not consulted.
                return base;
            }
            // Negative t is treated as 0, so before arming the ring sits at base.
            double r = base + rate * Math.max(0, t);
            // Clamp toward the limit in the direction of travel.
            return rate > 0 ? Math.min(limit, r) : Math.max(limit, r);
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            Vec3 rel = new Vec3(pos.x - c.x, 0, pos.z - c.z);
            double r = rel.length();
            // Distance to the ring's centre line minus half its thickness, negative within the
            // band.
            double ring = Math.abs(r - radiusAt(t)) - thickness * 0.5;
            double vertical = area ? -1e9 : bandDistance(pos.y, c.y - below - playerHeight, c.y + above);
            double d = Math.max(ring, vertical);
            // Gaps are only checked for points otherwise inside. The exact centre is skipped
            // because its bearing is undefined.
            if (d <= 0 && angles != null && rel.lengthSqr() > 1e-6) {
                double bearing = angleDegrees(rel, ctx);
                for (double a : angles) {
                    // A point within tolerance degrees on either side of a gap bearing is
                    // excluded.
                    if (Math.abs(wrapDegrees(bearing - a)) <= tolerance) {
                        // Inside a gap: report a small positive distance so the point counts as outside.
                        return 0.5;
                    }
                }
            }
            // Gap returns above bypass this; everything else is pushed outside beyond the 256
            // reach that adjustDistance judges.
            return adjustDistance(d, r, 256.0);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            // Ticks until the radius reaches its limit, rounded up. For example, base 2, limit 10
            // and rate 0.3 give ceil(26.67) = 27.
            return rate == 0 ? 0 : (int) Math.ceil(Math.abs(limit - base) / Math.abs(rate));
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // Takes the smaller of the current ring plus padding and the reach beyond which
            // adjustDistance reports outside.
            double reach = Math.min(radiusAt(t) + thickness + 2.0,
                cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(256.0) + thickness);
            return boxAround(resolveAnchor(anchor, ctx, anchors), reach, below, above);
        }
    }

    /**
     * Box around an anchor offset, rotated by {@code yaw} degrees and moving by {@code velocity}
     * per tick; {@code halfY} extends both above and below the centre.
     */
    record Box(int anchor, Vec3 offset, double halfX, double halfY, double halfZ, double yaw,
        Vec3 velocity) implements Shape {
        public int do__9() {
            return anchor;
        }

        public Vec3 do__10() {
            return offset;
        }

        public double do__11() {
            return halfX;
        }

        public Vec3 position(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // The box starts at the anchor plus the raw offset (not scaled through ctx) and moves
            // by velocity each tick; negative t is treated as 0.
            return resolveAnchor(anchor, ctx, anchors).add(offset).add(velocity.scale(Math.max(0.0F, t)));
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 c = position(ctx, anchors, t);
            // Rotating by -yaw puts the point in the box's own frame. With yaw 90, localX = dz and
            // localZ = -dx.
            double rad = Math.toRadians(-yaw);
            double dx = pos.x - c.x;
            double dz = pos.z - c.z;
            double localX = dx * Math.cos(rad) - dz * Math.sin(rad);
            double localZ = dx * Math.sin(rad) + dz * Math.cos(rad);
            double outX = Math.abs(localX) - halfX;
            double outZ = Math.abs(localZ) - halfZ;
            double vertical = area ? -1e9 : bandDistance(pos.y, c.y - halfY - playerHeight, c.y + halfY);
            // Max of the per-axis overshoots is exact inside and underestimates outside near
            // corners, but the sign is always right, which is what contains needs.
            return Math.max(Math.max(outX, outZ), vertical);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return position(ctx, anchors, t);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 c = position(ctx, anchors, t);
            // The corner distance bounds the box's XZ extent at any yaw, so the bounds never need
            // the rotation.
            double reach = Math.hypot(halfX, halfZ);
            // Adds 2 blocks horizontally and 4 vertically around the half-height.
            return new AABB(c, c).inflate(reach + 2.0, halfY + 4.0, reach + 2.0);
        }
    }

    /**
     * Set of columns, each standing on its own level, sharing one vertical band.
     */
    record IIll(List<cyou.rimuru.mrityu.Il1lI.Grid.Cell> columns, int[] levels, double below,
        double above) implements Shape {
        public List<cyou.rimuru.mrityu.Il1lI.Grid.Cell> do__9() {
            return columns;
        }

        public int[] do__10() {
            return levels;
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            // With no columns this stays Double.MAX_VALUE, so nothing is ever contained. levels
            // must be at least as long as columns, or indexing throws.
            double best = Double.MAX_VALUE;
            for (int k = 0; k < columns.size(); k++) {
                // Each column is the intersection of its own horizontal test with a band starting
                // one above its level. The minimum over columns gives the union.
                best = Math.min(best,
                    Math.max(columns.get(k).distanceTo(pos.x, pos.z),
                        area ? -1e9 : bandDistance(pos.y, levels[k] + 1 - below - playerHeight,
                            levels[k] + 1 + above)));
            }
            return best;
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // No columns means no average, so the context point stands in.
            if (columns.isEmpty()) {
                return ctx.centre();
            }
            double x = 0;
            double y = 0;
            double z = 0;
            for (int k = 0; k < columns.size(); k++) {
                x += columns.get(k).centerX();
                // Uses level + 1, the same base the vertical band uses.
                y += (double) (levels[k] + 1);
                z += columns.get(k).centerZ();
            }
            return new Vec3(x / columns.size(), y / columns.size(), z / columns.size());
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            if (columns.isEmpty()) {
                return new AABB(ctx.centre(), ctx.centre());
            }
            double minX = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int k = 0; k < columns.size(); k++) {
                cyou.rimuru.mrityu.Il1lI.Grid.Cell column = columns.get(k);
                // Each column spans from (do__6(), if__2()) to that corner plus for_() on both
                // axes.
                minX = Math.min(minX, column.getX());
                minZ = Math.min(minZ, column.getZ());
                maxX = Math.max(maxX, column.getX() + column.for_());
                maxZ = Math.max(maxZ, column.getZ() + column.for_());
                // Three extra blocks below each band, as in boxAround.
                minY = Math.min(minY, levels[k] + 1 - below - 3.0);
                maxY = Math.max(maxY, levels[k] + 1 + above);
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /** Union of several shapes. */
    record Composite(Shape[] parts) implements Shape {
        public Shape[] do__9() {
            return parts;
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            // Union via min; with no parts the result stays Double.MAX_VALUE and nothing is
            // contained.
            double best = Double.MAX_VALUE;
            for (Shape part : parts) {
                best = Math.min(best, part.distance(pos, playerHeight, ctx, anchors, t, area));
            }
            return best;
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            // Guards the division below against an empty array.
            if (parts.length == 0) {
                return ctx.centre();
            }
            Vec3 sum = Vec3.ZERO;
            for (Shape part : parts) {
                sum = sum.add(part.center(ctx, anchors, t));
            }
            // Plain average of the part centres, which need not lie inside any part.
            return sum.scale(1.0 / parts.length);
        }

        @Override
        public int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            int longest = 0;
            for (Shape part : parts) {
                // The composite lasts as long as its slowest part.
                longest = Math.max(longest, part.delay(ctx, anchors));
            }
            return longest;
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            AABB box = null;
            for (Shape part : parts) {
                AABB partBox = part.bounds(ctx, anchors, t);
                // Grows one box to cover every part; null marks that no part has been seen yet.
                box = box == null ? partBox : box.minmax(partBox);
            }
            return box != null ? box : new AABB(ctx.centre(), ctx.centre());
        }
    }

    /** Evaluates a shape against a single fixed anchor point instead of the caller's anchors. */
    record Anchored(Vec3 point, Shape shape) implements Shape {
        private Vec3[] pinned() {
            // A new single-element array per call, so the inner shape's anchor 0 resolves to
            // point. Other indices fall back to ctx.for__2(), -2 still reads the context, and the
            // caller's anchors are never used.
            return new Vec3[] {point};
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            return shape.distance(pos, playerHeight, ctx, pinned(), t, area);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return shape.center(ctx, pinned(), t);
        }

        @Override
        public int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            return shape.delay(ctx, pinned());
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return shape.bounds(ctx, pinned(), t);
        }
    }

    /**
     * Strip of half length {@code halfLength} through an anchor, laid out along {@code angle}. With a
     * non-zero {@code ramp} it sweeps outward from {@code start} by {@code ramp} blocks per tick and
     * each offset stays active for {@code span} ticks; modes 2 and up fold both sides together.
     */
    record Line(int anchor, double angle, double halfLength, double below, double above,
        double ramp, double start, int mode, double span) implements Shape {
        public int do__11() {
            return anchor;
        }

        public double if__2() {
            return angle;
        }

        public double for__2() {
            return halfLength;
        }

        public double try_() {
            return ramp;
        }

        public double do__9() {
            return limit();
        }

        /** Reach the field is adjusted against. */
        public double limit() {
            // Only a one-sided sweep (ramp set, mode under 2) uses the shorter 256 reach; static
            // lines and folded sweeps use 640.
            return ramp != 0 && mode < 2 ? 256.0 : 640.0;
        }

        /** Offset along the sweep, folded to its absolute value in modes 2 and up. */
        public double fold(double across) {
            // In modes 2 and up, offsets -3 and 3 are treated alike, so the sweep spreads to both
            // sides.
            return mode >= 2
                ? Math.abs(across) : across;
        }

        /** Tick at which the sweep reaches the given offset. */
        public double rampAt(double across) {
            // For example, start 2, ramp 0.5 and an offset of 6 give (6 - 2)/0.5 = 8 ticks. With
            // no ramp every offset arrives at tick 0.
            return ramp == 0 ? 0 : (fold(across) - start) / ramp;
        }

        /** Whether the sweep is active at the given offset at tick {@code t}. */
        public boolean covers(double across, float t) {
            // Offsets short of start are never covered, whatever the tick.
            if (fold(across) < start) {
                return false;
            }
            double r = rampAt(across);
            // Inclusive window. The example offset is active from tick 8 to tick 8 + span, and a
            // static line is active from 0 to span.
            return t >= r && t <= r + span;
        }

        /** Run measured for the reach adjustment. */
        public double excess(double across) {
            // A static line measures the full distance across; a sweep measures from start, after
            // folding.
            return ramp == 0 ? Math.abs(across) : fold(across) - start;
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors,
                float t, boolean area) {
            Vec3 o = resolveAnchor(anchor, ctx, anchors);
            double dx = pos.x - o.x;
            double dz = pos.z - o.z;
            // angle is used in radians here, unlike Wedge's degrees.
            double ca = Math.cos(angle);
            double sa = Math.sin(angle);
            // across lies on direction(angle), the axis the sweep travels along. along is the
            // overshoot past halfLength on the perpendicular axis, so the strip's long side runs
            // across.
            double across = -dx * sa + dz * ca;
            double along = Math.abs(dx * ca + dz * sa) - halfLength;
            if (!area) {
                // The band is intersected only outside area mode, as in the other banded shapes.
                along = Math.max(along, bandDistance(pos.y, o.y - below - playerHeight, o.y + above));
            }
            // Offsets before the start, or outside their active window, count as outside.
            if (fold(across) < start) {
                // Before start the point is pushed out by at least 0.5, or by its gap to start if
                // that is larger, so the distance grows toward the anchor.
                along = Math.max(along, Math.max(0.5, start - fold(across)));
            } else if (!covers(across, t)) {
                // A reached offset outside its time window reports a fixed 0.5 outside.
                along = Math.max(along, 0.5);
            }
            return adjustDistance(along, excess(across), limit());
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            // Time for the sweep to reach the limit plus the active window.
            double fl = ramp == 0 ? span
                : cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(limit()) / ramp + span;
            return (int) Math.ceil(fl);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 o = resolveAnchor(anchor, ctx, anchors);
            double sweep = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(limit());
            double lo;
            double hi;
            if (ramp == 0) {
                hi = sweep;
                // A static line can extend both ways, but modes below 2 never go before start,
                // unless start is itself beyond -sweep.
                lo = mode >= 2 ? -sweep : Math.max(start, -sweep);
            } else {
                hi = start + sweep;
                // Folded modes mirror the far edge to both sides; one-sided sweeps begin at start.
                lo = mode >= 2 ? -hi : start;
            }
            Vec3 dir = direction(angle);
            // The across range is placed along direction(angle), the same axis that distance's
            // across uses.
            Vec3 nearEdge = o.add(dir.scale(lo));
            Vec3 farEdge = o.add(dir.scale(hi));
            // halfLength + 1 pads every horizontal side, so it covers the strip's width at any
            // angle.
            double pad = halfLength + 1.0;
            double lox = Math.min(nearEdge.x, farEdge.x) - pad;
            double hix = Math.max(nearEdge.x, farEdge.x) + pad;
            double loz = Math.min(nearEdge.z, farEdge.z) - pad;
            double hiz = Math.max(nearEdge.z, farEdge.z) + pad;
            return new AABB(lox, o.y - below - 3.0, loz,
                hix, o.y + above + 1.0, hiz);
        }
    }

    /**
     * Grid of disc cells of {@code radius} around an anchor. Each cell strikes during a window of
     * {@code tolerance} ticks that starts according to its distance from the anchor; cells are faded
     * out between {@code fadeStart} and {@code fadeEnd} and removed where {@code count} blades
     * rotated by {@code phase} cover them.
     */
    record Orbit(int anchor, int pattern, double cell, double spread, double radius, double fadeStart,
        double fadeEnd, double step, boolean reversed, double tolerance, int count, double bodyRadius,
        double phase) implements Shape {
        public double if_(double radial) {
            return fade(radial);
        }

        public boolean do__9(double dx, double dz) {
            return insideBody(dx, dz);
        }

        public int do__11() {
            return anchor;
        }

        public double do__12() {
            return cell;
        }

        public int if__2() {
            return pattern;
        }

        public double if__3() {
            return spread;
        }

        public double for__2() {
            return radius;
        }

        public double char_() {
            return phase;
        }

        /** Tick at which a cell at the given radial distance starts striking. */
        public double coord(double radial) {
            if (step <= 0) {
                return 0;
            }
            // In reversed mode cells arrive from fadeEnd inward. With fadeEnd 20, step 2 and
            // radial 6, a cell arrives at tick 3 normally and at tick 7 reversed.
            double behind = reversed ? fadeEnd - radial : radial;
            return behind / step;
        }

        /** 1 at the fading point, 0 at the cap. */
        public double fade(double radial) {
            return 1 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(fadeStart, fadeEnd, radial);
        }

        /**
         * Whether a point relative to the anchor lies on one of the {@code count} blades.
         */
        public boolean insideBody(double dx, double dz) {
            for (int k = 0; k < count; k++) {
                // Blades are spaced evenly at 2π/count from phase. Each points along (-sin a, cos
                // a), the same convention as direction().
                double a = phase + k * 6.283185307179586 / count;
                double ca = -Math.sin(a);
                double sa = Math.cos(a);
                double axial = dx * ca + dz * sa;
                // Points ahead of the anchor use distance to the blade's axis; points behind use
                // distance to the anchor. Each blade is thus a ray with a rounded base.
                double perp = axial >= 0 ? Math.abs(dx * sa - dz * ca) : Math.hypot(dx, dz);
                // Adds the cell radius so that a cell is removed if any part of its disc would
                // touch a blade. With count 0 nothing is removed.
                if (perp <= bodyRadius + radius) {
                    return true;
                }
            }
            return false;
        }

        /** Cell centre and its distance from the anchor; null when faded out or on a blade. */
        private double[] sampleCell(int cx, int cz, Vec3 o, int ox, int oz) {
            // The cell's jittered position comes from LayoutHash.jitteredCell and is added to the floored
            // anchor coordinates, so the layout is fixed for a given pattern.
            double[] seed = cyou.rimuru.mrityu.boss.attack.LayoutHash.jitteredCell(cx, cz, pattern, cell, spread);
            double px = ox + seed[0];
            double py = oz + seed[1];
            double rad = Math.hypot(px - o.x, py - o.z);
            // A cell is dropped when its LayoutHash.unitHash value reaches the fade level at its radius.
            // Lower fade values therefore drop more cells.
            if (cyou.rimuru.mrityu.boss.attack.LayoutHash.unitHash(cx, cz, pattern, 2) >= fade(rad)) {
                return null;
            }
            if (insideBody(px - o.x, py - o.z)) {
                return null;
            }
            return new double[] {px, py, rad};
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 o = resolveAnchor(anchor, ctx, anchors);
            int ox = Mth.floor(o.x);
            int oz = Mth.floor(o.z);
            // Cell indices are measured from the floored anchor, the same origin sampleCell adds
            // its offsets to.
            int baseI = Mth.floor((pos.x - ox) / cell);
            int baseK = Mth.floor((pos.z - oz) / cell);
            double dodge = Double.MAX_VALUE;
            double paint = Double.MAX_VALUE;
            // Checks the pos cell and its eight neighbours, so cells whose jitter moves them
            // across a cell edge are still found.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    double[] s = sampleCell(baseI + dx, baseK + dz, o, ox, oz);
                    if (s == null) {
                        continue;
                    }
                    double d = Math.hypot(pos.x - s[0], pos.z - s[1]) - radius;
                    paint = Math.min(paint, d);
                    double arrive = coord(s[2]);
                    // Only cells within reach and inside their active window can hit.
                    if (cyou.rimuru.mrityu.boss.attack.AttackMath.fade(s[2], 256.0) > 0.08 && t >= arrive
                        && t <= arrive + tolerance) {
                        dodge = Math.min(dodge, d);
                    }
                }
            }
            if (dodge < Double.MAX_VALUE) {
                // Any active cell decides the result, which may be negative (a hit).
                return dodge;
            }
            // Without an active cell the result is at least 0.5 outside; inactive cells only
            // affect the reported margin.
            return Math.max(0.5, paint < Double.MAX_VALUE ? paint : cell * 0.5);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public int delay(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors) {
            // Arrival of the last cell plus its active window.
            return (int) Math.ceil(coord(reversed ? 0 : fadeEnd) + tolerance);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            double lim = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(256.0);
            // Pads the smaller of fadeEnd and AttackMath.cutoffDistance(256.0) by one disc radius and one cell,
            // to allow for jitter.
            double reach = Math.min(fadeEnd, lim) + radius + cell;
            return new AABB(c.x - reach, MIN_Y, c.z - reach, c.x + reach, MAX_Y, c.z + reach);
        }
    }

    /**
     * Everything within {@code reach} of the anchor except safe spots of {@code radius} around the
     * {@code points} offsets. {@code square} measures the spots with {@code max(|dx|,|dz|)} instead of
     * the Euclidean distance.
     */
    record Wall(int anchor, Vec3[] points, double radius, boolean square, double reach) implements Shape {
        public int do__10() {
            return anchor;
        }

        public Vec3[] do__11() {
            return points;
        }

        public double do__12() {
            return radius;
        }

        /** Depth of (x, z) inside the spot at {@code point}; positive inside. */
        private double offset(Vec3 origin, Vec3 point, double x, double z) {
            double dx = x - (origin.x + point.x);
            double dz = z - (origin.z + point.z);
            // With radius 3, dx 1 and dz 2, the depth is 3 - 2.236 = 0.764 for a round spot and 3
            // - 2 = 1 in square mode.
            double d = square ? Math.max(Math.abs(dx), Math.abs(dz)) : Math.hypot(dx, dz);
            return radius - d;
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 o = resolveAnchor(anchor, ctx, anchors);
            double den = Math.hypot(pos.x - o.x, pos.z - o.z);
            // Positive while pos is within the reach limit of the anchor; the wall's area is that
            // whole disc minus the spots.
            double chord = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(reach) - den;
            if (points != null) {
                for (Vec3 point : points) {
                    double gain = offset(o, point, pos.x, pos.z);
                    if (gain >= 0) {
                        // Inside a spot the point is reported outside by its depth, and never less
                        // than 0.01.
                        return Math.max(0.01, gain);
                    }
                    // Keeps the smaller of the margin to the reach edge and the distance to the
                    // nearest spot. For example, a limit margin of 20 and a spot 4 away give 4, so
                    // the result is -4.
                    chord = Math.min(chord, -gain);
                }
            }
            // With points null the whole disc within reach is lethal.
            return adjustDistance(-chord, den, reach);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            // One block beyond the reach the distance field uses, with full height.
            double span = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(reach) + 1;
            return new AABB(c.x - span, MIN_Y, c.z - span, c.x + span, MAX_Y, c.z + span);
        }
    }

    /** Concentric bands of width {@code period} from {@code start}; bands whose index parity
     *  matches {@code parity} are lethal. */
    record Rings(int anchor, double start, double period, int parity, double width) implements Shape {
        public int if__2() {
            return parity;
        }

        public boolean inRing(double r) {
            if (r < start) {
                return false;
            }
            // Floor keeps indices correct for radii between bands. With start 4 and period 2, r =
            // 7 falls in band 1.
            long index = (long) Math.floor((r - start) / period);
            // Masking parity with 1 means negative and large parities compare by their low bit
            // too; for example, -1 acts as odd.
            return (index & 1L) == (parity & 1);
        }

        @Override
        public double distance(Vec3 pos, double playerHeight, cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t,
            boolean area) {
            Vec3 o = resolveAnchor(anchor, ctx, anchors);
            double r = Math.hypot(pos.x - o.x, pos.z - o.z);
            double d;
            if (r < start) {
                // Inside the first band: distance to the first lethal band.
                double plateau = (parity & 1) == 0 ? 0 : period;
                // For example, start 4, period 2, parity 1 and r = 3 give 4 + 2 - 3 = 3.
                d = Math.max(0.01, start + plateau - r);
            } else {
                double ringStart = start + Math.floor((r - start) / period) * period;
                // Distance to the nearer edge of the band r falls in. With r = 7, start 4 and
                // period 2, the band starts at 6, so the strip is min(1, 1) = 1.
                double strip = Math.min(r - ringStart, ringStart + period - r);
                // Negative depth inside a lethal band. Safe bands stay at least 0.01 outside, so a
                // point on a safe band's edge still reports positive.
                d = inRing(r) ? -strip : Math.max(0.01, strip);
            }
            // width serves as the reach for adjustDistance, not as a band width.
            return adjustDistance(d, r, width);
        }

        @Override
        public Vec3 center(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            return resolveAnchor(anchor, ctx, anchors);
        }

        @Override
        public AABB bounds(cyou.rimuru.mrityu.boss.attack.AttackFrame ctx, Vec3[] anchors, float t) {
            Vec3 c = resolveAnchor(anchor, ctx, anchors);
            // Sized from the same reach, AttackMath.cutoffDistance(width), plus one block, with full height.
            double span = cyou.rimuru.mrityu.boss.attack.AttackMath.cutoffDistance(width) + 1;
            return new AABB(c.x - span, MIN_Y, c.z - span, c.x + span, MAX_Y, c.z + span);
        }
    }
}
