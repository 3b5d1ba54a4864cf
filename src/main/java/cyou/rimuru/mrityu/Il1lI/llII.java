/*
 * Registers a line-attack renderer and drives it from a move's hit groups, split into non-circle
 * groups (at most three, called lines here) and circle groups. renderLines schedules cues on the
 * entity's tracker at each group's reveal, close and strike times, plus one loop spanning them.
 * addScreenEffects packs the same timing into a UniformBuffer, with one entry per line and
 * camera-relative header rows, then submits up to two passes and a strike-point effect. Both paths
 * share surfaceOrigin, which snaps the attack's first point to the ground. The reusable buffer and
 * block cursor are per-instance mutable state.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.moves.RingBarrage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Draws a line attack: up to three side lines followed by an optional main line. */
public final class llII implements AttackRenderer {
    /**
     * The ordinal of this row indexes every AttackMath timing array used below.
     */
    private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow phase = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.if_;

    private static final int SLOT_LIMIT = 4;
    private static final float[] HEIGHT_OFFSETS = {9F, 11F, 13F};
    private static final float UNIT_SCALE = 1F, SCALE_TWO = 2F;
    private static final int COUNT_TWO = 2;
    private static final float RANGE_FAR = 8F;
    private static final double EYE_HEIGHT = 1.5D, MAX_HEIGHT_OFFSET = 64D, MIN_DISTANCE = 6D;
    private static final int SEGMENTS = 24;
    /**
     * Sentinel sent as the charge and fade parameters when the move has no circle group.
     */
    private static final float UNSET = -1000F;
    private static final double TAU = Math.PI * 2D;

    /**
     * Reused for every call, so one instance must not be driven from two threads at once.
     */
    private final UniformBuffer builder = new UniformBuffer();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    /**
     * SCALE_STEPS and ALPHA_STEPS are indexed by line number (0 to 2) in renderLines.
     */
    private static final float[] SCALE_STEPS = {1.0F, 1.04F, 1.08F};
    private static final float[] ALPHA_STEPS = {0.82F, 0.9F, 1.0F};
    private static final float[] BRIGHT = {1.0F, 0.85F, 0.72F, 0.62F};
    private static final float BRIGHT_FACTOR = 0.93F;
    private static final float FLOW_ALPHA = 0.8F;

    /**
     * The registration key is the string in slot 0 of the cached constant table.
     */
    public static void do__5(I1l1 e) { e.register(pString(0), new llII()); }

    @Override public void drawTelegraph(IlIl en) { renderLines(en); }

    /**
     * leftEdge is the later of the first point's fixed time and minus the windup: with windup 40
     * and a first point at -30 it is -30. Lines reveal at leftEdge plus 4 per line, but never
     * after their own start minus travel time and never before leftEdge, then shifted by the mark
     * lead.
     */
    private void renderLines(IlIl en) {
        MoveDefinition ctrl = en.getAttack();
        boolean m = en.isAirborne();
        int n = ctrl.groupCount(m);
        float age = en.getCurrent();
        if (n <= 0 || Float.isNaN(age)) return;
        II1l emitter = en.getTracker();
        int pi = phase.ordinal();
        Vec3 origin = surfaceOrigin(en, Minecraft.getInstance().level);
        int leftEdge = ctrl.pointCount() > 0 ? Math.max(ctrl.point(0).fixedAt(), -ctrl.windup)
                : -ctrl.windup;
        // Marks the start of the windup, independent of any group.
        emitter.playAtProgressAt(-ctrl.windup, pString(2), 1F, UNIT_SCALE, origin);

        // mainStart only drops below MAX_VALUE when some group produced cues, which gates the loop
        // below.
        int far = 0, mainStart = Integer.MAX_VALUE, mainEnd = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            MoveDefinition.HitGroup step = ctrl.group(m, i);
            int start = step.do_();
            // The close mark precedes the strike by a fixed per-row gap, so end is earlier than
            // start.
            int end = start - AttackMath.CLOSE_MARK_TICKS[pi];
            mainEnd = Math.max(mainEnd, end);
            // Circle groups reveal at a fixed 12 past leftEdge and use the dimmest BRIGHT entry;
            // they do not advance the line counter.
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle) {
                int visibleStart = Math.max(
                        Math.min(leftEdge + 3 * 4, start - AttackMath.TRAVEL_TICKS[pi]), leftEdge)
                        + AttackMath.MARK_LEAD_TICKS[pi];
                mainStart = Math.min(mainStart, visibleStart);
                emitter.playAtProgressAt(visibleStart, pString(3), BRIGHT[BRIGHT.length - 1], BRIGHT_FACTOR, origin);
                emitter.playAtProgressAt(end, pString(4), UNIT_SCALE, BRIGHT_FACTOR, origin);
                emitter.playAtProgressAt(start, pString(5), UNIT_SCALE, UNIT_SCALE, origin);
            } else if (far < SCALE_STEPS.length) {
                int visibleStart = Math.max(Math.min(leftEdge + 4 * far, start - AttackMath.TRAVEL_TICKS[pi]), leftEdge)
                        + AttackMath.MARK_LEAD_TICKS[pi];
                mainStart = Math.min(mainStart, visibleStart);
                emitter.playAtProgressAt(visibleStart, pString(6), BRIGHT[far], SCALE_STEPS[far], origin);
                emitter.playAtProgressAt(end, pString(7), ALPHA_STEPS[far], SCALE_STEPS[far], origin);
                emitter.playAtProgressAt(start, pString(8), ALPHA_STEPS[far], SCALE_STEPS[far], origin);
                far++;
            }
        }
        if (mainStart != Integer.MAX_VALUE)
            emitter.startLoop(pString(9), mainStart, mainEnd + 2, FLOW_ALPHA, origin);
    }

    @Override public void addScreenEffects(IlIl en, ScreenEffects out) {
        MoveDefinition ctrl = en.getAttack();
        boolean m = en.isAirborne();
        int n = ctrl.groupCount(m);
        float age = en.getCurrent();
        if (n <= 0 || Float.isNaN(age)) return;

        int pi = phase.ordinal();
        var level = Minecraft.getInstance().level;
        Vec3 origin = surfaceOrigin(en, level);
        Vec3 eye = IIIlI.getCameraPos();
        Vec3 target = en.getTransform().pose.centre();
        double mobYaw = Math.toRadians(en.getTransform().pose.yaw());
        int leftEdge = ctrl.pointCount() > 0 ? Math.max(ctrl.point(0).fixedAt(), -ctrl.windup)
                : -ctrl.windup;
        // Floor height relative to the eye, falling back to -64 as the world bottom when no level
        // is loaded.
        float floorY = (float) ((level == null ? -64D : level.getMinY()) - eye.y);
        // Horizontal heading from the grounded origin toward the mob's centre, measured in the XZ
        // plane.
        float mobYawAt = (float) Math.atan2(target.z - origin.z, target.x - origin.x);

        builder.begin(en, UNIT_SCALE);
        int far = 0, mainStart = Integer.MIN_VALUE, minStart = Integer.MAX_VALUE,
                mainEnd = Integer.MIN_VALUE;
        boolean active = false;
        Vec3 lastStrike = null; float lastStrikeAge = 0F;
        for (int i = 0; i < n; i++) {
            MoveDefinition.HitGroup step = ctrl.group(m, i);
            int start = step.do_();
            minStart = Math.min(minStart, start);
            mainEnd = Math.max(mainEnd, start);
            float strikeAge = age - start;
            // Any group struck within the last 4 units flags the effect as active.
            if (strikeAge >= 0F && strikeAge < 4F) active = true;
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle) {
                mainStart = start;
            } else if (far < HEIGHT_OFFSETS.length) {
                int lineStart = Math.max(Math.min(leftEdge + 4 * far, start - AttackMath.TRAVEL_TICKS[pi]), leftEdge)
                        + AttackMath.MARK_LEAD_TICKS[pi];
                // add returns a negative index once the buffer has no room, which ends the loop
                // early.
                int index = builder.add(origin,
                        (float) RingBarrage.radiusFor(far), age - lineStart, strikeAge,
                        en.randomAt(11 + far) * 64F, UNIT_SCALE);
                if (index < 0) break;
                // Row 2 of the entry holds the ring count, the first ring angle turned by the
                // mob's yaw, the inner angle in radians and this line's height offset.
                builder.setRaw(index, 2, RingBarrage.countFor(far),
                        wrapAngle(RingBarrage.angleOf(far, 0), mobYaw),
                        (float) Math.toRadians(RingBarrage.innerAngle(far)),
                        HEIGHT_OFFSETS[Math.min(far, HEIGHT_OFFSETS.length - 1)]);
                // The latest line struck within 8 units wins, with strength 0.6 times
                // exp(-strikeAge/4): 0.6 at impact and about 0.22 after 4.
                if (strikeAge >= 0F && strikeAge < 8F) {
                    lastStrike = cameraPoint(origin);
                    lastStrikeAge = 0.6F * (float) Math.exp(-strikeAge / 4D);
                }
                far++;
            }
        }
        // Nothing is submitted when no line entry was added, even if a circle group exists.
        if (builder.if_() <= 0) return;

        float chargeParam = UNSET, fadeParam = UNSET;
        if (mainStart != Integer.MIN_VALUE) {
            int visibleStart = Math.max(
                    Math.min(leftEdge + 12, mainStart - AttackMath.TRAVEL_TICKS[pi]), leftEdge)
                    + AttackMath.MARK_LEAD_TICKS[pi];
            // Both parameters are divided by 20, so 30 past the reveal gives a charge of 1.5.
            chargeParam = (age - visibleStart) / 20F;
            fadeParam = (age - mainStart) / 20F;
            float warn = AttackMath.HOLD_TICKS[pi] + AttackMath.LINGER_TICKS[pi] * 0.5F;
            float warnAge = age - mainStart;
            // The circle's warning overrides any line strike, but only while it holds and fades
            // and the camera is more than 6 blocks from the origin horizontally.
            if (warnAge >= 0F && warnAge < warn
                    && Math.hypot(eye.x - origin.x, eye.z - origin.z) > MIN_DISTANCE) {
                lastStrike = cameraPoint(origin);
                // Stays at 1 through the hold, then eases to 0 over half the linger time.
                lastStrikeAge = 1F - (float) AttackMath.smoothstep(AttackMath.HOLD_TICKS[pi], warn, warnAge);
            }
        }

        builder.setHeader(1, (float) (origin.x - eye.x), (float) (origin.y - eye.y),
                (float) (origin.z - eye.z), mobYawAt);
        builder.setHeader(3, en.randomAt(7) * 64F, 0F, 0F, 0F);
        // Without a circle group the active window is keyed to the latest group start instead.
        int activeTime = mainStart != Integer.MIN_VALUE ? mainStart : mainEnd;
        builder.setHeader(2, floorY, 1F, chargeParam, fadeParam);
        builder.do__8(out, pString(10), phase, active, age < activeTime + AttackMath.HOLD_TICKS[pi]);
        // The second pass, tagged 2 in header row 2, begins two units before the earliest group
        // start.
        if (age >= minStart - 2) {
            builder.setHeader(2, floorY, 2F, chargeParam, fadeParam);
            builder.do__8(out, pString(11), phase, active, false);
        }
        if (lastStrike != null && lastStrikeAge > 0F) out.applyAt(lastStrike, lastStrikeAge);
    }

    /**
     * Draws eight arrow-shaped wedges around the centre, twelve arc segments on an outer ring with
     * small gaps between them, and a filled hub.
     */
    @Override public void drawIcon(IconCanvas beam, int light) {
        beam.setColor(light);
        for (int i = 0; i < 8; i++) {
            float a = (float) (i * TAU / 8D), c = Mth.cos(a), s = Mth.sin(a);
            float w = 0.13F;
            beam.fillPolygon(c*0.3F - s*w, s*0.3F + c*w, c*0.58F - s*w, s*0.58F + c*w,
                    c*0.72F, s*0.72F, c*0.58F + s*w, s*0.58F - c*w, c*0.3F + s*w, s*0.3F - c*w);
        }
        for (int level = 0; level < 12; level++) {
            float v = level / 12F + 0.012F;
            beam.arc(0F, 0F, 0.88F, 0.07F, v, v + 1F/12F - 0.035F);
        }
        beam.fillCircle(0F, 0F, 0.13F);
    }

    @Override public int iconSize() { return SEGMENTS; }

    /**
     * Converts a compass angle in degrees to radians measured from a quarter turn, adds yaw and
     * wraps into [0, 2π): 0 degrees with yaw 0 gives π/2, and 180 gives -π/2, wrapped to 3π/2.
     */
    private static float wrapAngle(double degrees, double yaw) {
        return (float) Mth.positiveModulo(Math.PI * 0.5D - Math.toRadians(degrees) + yaw, TAU);
    }

    /**
     * Picks the height on the origin's vertical axis where the camera's horizontal view ray passes
     * closest. With the eye at (10,70,0), origin (0,64,0) and forward (-1,0,0), t is 10 and y is
     * 70. Looking away or straight up or down keeps origin.y + 1.5, and the result is clamped to
     * 1.5 to 64 above the origin.
     */
    private static Vec3 cameraPoint(Vec3 origin) {
        var camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 eye = IIIlI.getCameraPos();
        var forward = camera.forwardVector();
        double vx = eye.x - origin.x, vz = eye.z - origin.z;
        double horizontal = forward.x() * forward.x() + forward.z() * forward.z();
        double y = origin.y + EYE_HEIGHT;
        if (horizontal > 1e-6D) {
            double t = -(vx * forward.x() + vz * forward.z()) / horizontal;
            if (t > 0D) y = eye.y + forward.y() * t;
        }
        y = net.minecraft.util.Mth.clamp(y, origin.y + EYE_HEIGHT, origin.y + MAX_HEIGHT_OFFSET);
        return new Vec3(origin.x, y, origin.z);
    }

    /**
     * Returns the raw point when there is no level, its chunk is not loaded or the column has no
     * motion-blocking block. Flat worlds use a fixed height of 65.
     */
    private Vec3 surfaceOrigin(IlIl en, ClientLevel level) {
        Vec3 pos = en.getPoint(0);
        if (AttackRuntime.isFlatWorld()) return new Vec3(pos.x, 65D, pos.z);
        if (level == null) return pos;
        int x = Mth.floor(pos.x), z = Mth.floor(pos.z);
        if (!level.hasChunk(x >> 4, z >> 4)) return pos;
        int ground = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (ground <= level.getMinY()) return pos;
        // The surface is at or below the point, so the column top is used directly.
        if (ground <= pos.y + 0.5D) return new Vec3(pos.x, surfaceHeight(level, x, ground, z), pos.z);
        // Ground is above the point, for example under a roof, so scan up to 8 blocks down from
        // just below the point's feet for the first block with collision.
        cursor.set(x, Mth.floor(pos.y + 0.2D), z);
        for (int remaining = 8; remaining > 0; remaining--) {
            cursor.setY(cursor.getY() - 1);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty())
                return new Vec3(pos.x, surfaceHeight(level, x, cursor.getY() + 1, z), pos.z);
        }
        return pos;
    }

    /**
     * y is the first cell above the ground. The result is the top of the block below, for example
     * y - 0.5 for a bottom slab, raised to the snow layer's top when snow lies in that cell.
     */
    private double surfaceHeight(ClientLevel level, int x, int y, int z) {
        cursor.set(x, y - 1, z);
        var belowShape = level.getBlockState(cursor).getShape(level, cursor);
        double floor = belowShape.isEmpty() ? y : y - 1 + belowShape.max(net.minecraft.core.Direction.Axis.Y);
        cursor.set(x, y, z);
        var state = level.getBlockState(cursor);
        if (state.is(net.minecraft.world.level.block.Blocks.SNOW)) {
            floor = y + state.getShape(level, cursor).max(net.minecraft.core.Direction.Axis.Y);
        }
        return floor;
    }

    /** Bootstrap that decodes an encoded constant for the calling class. */
    private static Object A(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
        // Addition binds tighter than XOR, so the class and name hashes are combined before the
        // constant is applied.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xab23b758;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with the upper bits of a linear congruential sequence, so
            // the same seed always yields the same output.
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        // Numeric types are packed from the leading 16-bit characters, four for long and two for
        // int.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }
    /**
     * Results are cached per slot, including a failed link, which is rethrown on each later call.
     */
    private static String pString(int slot) {
        Linkage e = Linkage.cells.get(slot);
        if (e == null) try {
            e = Linkage.keep(slot, Linkage.constant(pBoot(), MethodHandles.lookup(), "", String.class,
                    ""), null);
        } catch (LinkageError err) { e = Linkage.keep(slot, null, err); }
        return (String) e.get();
    }
    /**
     * Slot 1 holds the bootstrap handle, so string constants use the other slots.
     */
    private static MethodHandle pBoot() {
        Linkage e = Linkage.cells.get(1);
        if (e == null) try {
            e = Linkage.keep(1, MethodHandles.lookup().findStatic(llII.class, "", itsAdd()), null);
        } catch (ReflectiveOperationException err) { e = Linkage.keep(1, null, Linkage.failure(err));
        } catch (LinkageError err) { e = Linkage.keep(1, null, err); }
        return (MethodHandle) e.get();
    }
    /**
     * Matches the parameter and return types of A above.
     */
    private static MethodType itsAdd() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        /**
         * Twelve slots, covering slot 0, slot 1 for the handle and the string slots used here.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value; final LinkageError error;
        Linkage(Object v, LinkageError e) { value = v; error = e; }
        static Linkage keep(int slot, Object v, LinkageError e) {
            // compareAndSet keeps whichever result was stored first, so racing threads all see the
            // same cell.
            cells.compareAndSet(slot, null, new Linkage(v, e));
            return cells.get(slot);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object made = boot.invokeWithArguments(args);
                if (!(made instanceof CallSite cs)) throw new ClassCastException();
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error err) { throw err; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity for the requested class makes a wrong result
                // type fail as a cast error.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) { throw err; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * Maps a reflective failure to the matching linkage error, preferring an existing
         * LinkageError cause.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError cause) return cause;
            LinkageError le = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) le = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) le = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) le = new NoSuchFieldError(err.getMessage());
            le.initCause(err.getCause() == null ? err : err.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
