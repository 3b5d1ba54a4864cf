/*
 * Draws the warning visuals for a boss strike move: render walks the move's hit groups in order
 * and queues timed cues on the context's tracker, placing up to three target markers at growing
 * radii toward the camera plus cues for a final circle group. addScreenEffects repeats the same
 * group walk to fill beam slots in trail, then adds a bloom point and a fading alpha overlay. Both
 * methods anchor on groundPosition, which snaps the move's first point to the terrain below it.
 * The instance fields offset and cursor are scratch space reused on every call, so calls on one
 * instance must not overlap. String constants are resolved on first use and cached per slot in
 * Linkage.cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.moves.BossMoves;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

public final class StrikeTelegraph implements AttackRenderer {
    /**
     * Its ordinal indexes every AttackMath timing array used below (TRAVEL_TICKS, MARK_LEAD_TICKS,
     * CLOSE_MARK_TICKS, HOLD_TICKS, LINGER_TICKS), so both methods read the same timing row.
     */
    private static final AttackMath.TimingRow KIND = AttackMath.TimingRow.if_;
    /**
     * Caps the non-circle groups that get markers; SCALES needs at least this many entries, and
     * trail is sized to it.
     */
    private static final int MAX_TARGETS = 3;
    private static final float BASE_SCALE = 1.0f;
    private static final float SPREAD = 2.0f;
    private static final int STEP_COUNT = 8;
    private static final double EYE_OFFSET = 1.5d;
    private static final double RANGE_LIMIT = 64.0d;
    private static final double LONG_RANGE = 14.0d;
    private static final float ALPHA_SCALE = 0.25f;
    private static final int BEAM_LAYER = 2;
    private static final int SLOT_COUNT = 26;
    private static final float NO_VALUE = -1000.0f;

    private static final double TWO_PI = Math.PI * 2.0d;
    /**
     * Indexed by target order, so each later target is drawn 7% larger; the ring cue leads impact
     * by WINDOW / scale, for example 6 / 1.14 ≈ 5.26 ticks for the third target.
     */
    private static final float[] SCALES = { 1.0f, 1.07f, 1.14f };
    /**
     * Ticks after an impact during which its distance sound may still play; also sets the ring
     * lead time and the bloom window (WINDOW + 2 = 8 ticks).
     */
    private static final float WINDOW = 6.0f;

    private static final float FADE_A = 0.90f;
    private static final float FADE_B = 0.80f;
    private static final float PULSE_ALPHA = 0.90f;
    private static final float RING_ALPHA = 0.80f;
    private static final float FADE_OUT = 0.70f;
    private static final float RING_WIDTH = 24.0f;

    private final UniformBuffer trail = new UniformBuffer(MAX_TARGETS);
    /**
     * Filled by BossMoves.angles with two angles in degrees, which toScreenAngle converts to
     * radians.
     */
    private final double[] offset = new double[2];
    /**
     * Shared by groundPosition and surfaceHeight; surfaceHeight overwrites it, which is harmless
     * because groundPosition reads its Y before the call and returns right after.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    public static void register(I1l1 registry) {
        registry.register(constant0(), new StrikeTelegraph());
    }

    @Override
    public void drawTelegraph(IlIl ctx) {
        render(ctx);
    }

    /**
     * Returns without queuing anything when the move has no groups for the current airborne state
     * or the current tick is NaN.
     */
    private void render(IlIl ctx) {
        MoveDefinition plan = ctx.getAttack();
        boolean reversed = ctx.isAirborne();
        int steps = plan.groupCount(reversed);
        float tick = ctx.getCurrent();
        if (steps <= 0 || Float.isNaN(tick)) {
            return;
        }
        int index = KIND.ordinal();
        II1l painter = ctx.getTracker();
        Vec3 ground = groundPosition(ctx, Minecraft.getInstance().level);
        Vec3 eye = IIIlI.getCameraPos();
        Vec3 facing = ctx.getTransform().pose.centre();
        // Earliest tick any target cue may begin: never before the windup starts, and never before
        // the first point's fixed tick. With windup 20 and a first point fixed at -10, minStart is
        // max(-10, -20) = -10.
        int minStart = plan.pointCount() > 0
                ? Math.max(plan.point(0).fixedAt(), -plan.windup)
                : -plan.windup;
        painter.playAtProgress(-plan.windup, constant1(), FADE_B, BASE_SCALE);
        // Integer.MIN_VALUE marks that no circle group was seen; if several circle groups exist,
        // the last one overwrites the earlier ones.
        int markerTick = Integer.MIN_VALUE;
        int targetIndex = 0;
        // Tracks the earliest target start for the looping cue; it stays at Integer.MAX_VALUE when
        // there are no targets, which keeps the loop from starting.
        int arcStart = Integer.MAX_VALUE;
        for (int i = 0; i < steps; i++) {
            MoveDefinition.HitGroup step = plan.group(reversed, i);
            int stepTick = step.do_();
            // Circle groups are not targets: only their tick is kept, and they do not use up a
            // target index.
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle) {
                markerTick = stepTick;
                continue;
            }
            // Targets past the third are skipped, but the loop keeps going so that a later circle
            // group is still recorded.
            if (targetIndex >= MAX_TARGETS) {
                continue;
            }
            double radius = BossMoves.radiusFor(targetIndex);
            // The cue starts TRAVEL_TICKS before impact, is clamped to minStart, and is then
            // pushed later by the lead. With stepTick 30, travel 12, lead 2 and minStart -10,
            // start = max(-10, 18) + 2 = 20.
            int start = Math.max(minStart, stepTick - AttackMath.TRAVEL_TICKS[index]) + AttackMath.MARK_LEAD_TICKS[index];
            arcStart = Math.min(arcStart, start);
            float scale = SCALES[targetIndex];
            // Both points share one horizontal position at this target's radius toward the camera
            // and differ only in height, ground level versus eye level.
            Vec3 groundPoint = pointAlong(ground, radius, eye, facing, ground.y);
            Vec3 eyePoint = pointAlong(ground, radius, eye, facing, eye.y);
            painter.playAtProgressAt(start, constant2(), PULSE_ALPHA, scale, groundPoint);
            painter.playAtProgressAt(stepTick - WINDOW / scale, constant3(), RING_ALPHA, scale, eyePoint);
            painter.playAtProgressAt(stepTick, constant4(), 1.0f, scale, eyePoint);
            // The age test only bounds the time from above, since it also holds before impact;
            // isInRange is the check that gates the earlier ticks.
            if (ctx.isInRange(stepTick) && tick - stepTick <= WINDOW) {
                painter.playDistanceSound(groundPoint, ctx.stateAt(0), (float) radius);
            }
            targetIndex++;
        }
        // Without a circle group, the looping cue and the final two cues are not queued at all.
        if (markerTick == Integer.MIN_VALUE) {
            return;
        }
        // The loop runs from the first target start until CLOSE_MARK_TICKS before the circle, and
        // is skipped when that span is empty.
        int end = markerTick - AttackMath.CLOSE_MARK_TICKS[index];
        if (arcStart < end) {
            painter.startLoop(constant5(), arcStart, end, FADE_OUT, ground);
        }
        painter.playAtProgressAt(markerTick - 6.666667f, constant6(), 1.0f, PULSE_ALPHA, ground);
        painter.playAtProgressAt(markerTick, constant7(), 1.0f, 1.0f, ground);
        if (ctx.isInRange(markerTick) && tick - markerTick <= WINDOW) {
            painter.playDistanceSound(ground, ctx.stateAt(0), RING_WIDTH);
        }
    }

    /**
     * Steps radius blocks horizontally from origin toward the eye, then replaces the height with
     * y. With origin (0, _, 0), eye (3, _, 4) and radius 2, the direction is (0.6, 0.8), giving
     * (1.2, y, 1.6).
     */
    private static Vec3 pointAlong(Vec3 origin, double radius, Vec3 eye, Vec3 facing, double y) {
        double dx = eye.x - origin.x;
        double dz = eye.z - origin.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        // Too close to the viewer: aim along the facing target instead
        if (length < 0.5d) {
            dx = facing.x - origin.x;
            dz = facing.z - origin.z;
            // The 1.0E-3 floor keeps the division finite when the facing point also sits on the
            // origin column.
            length = Math.max(1.0E-3d, Math.sqrt(dx * dx + dz * dz));
        }
        return new Vec3(origin.x + dx / length * radius, y, origin.z + dz / length * radius);
    }

    @Override
    public void addScreenEffects(IlIl ctx, ScreenEffects canvas) {
        MoveDefinition plan = ctx.getAttack();
        boolean reversed = ctx.isAirborne();
        int steps = plan.groupCount(reversed);
        float tick = ctx.getCurrent();
        if (steps <= 0 || Float.isNaN(tick)) {
            return;
        }
        int i = KIND.ordinal();
        ClientLevel level = Minecraft.getInstance().level;
        Vec3 ground = groundPosition(ctx, level);
        Vec3 eye = IIIlI.getCameraPos();
        Vec3 facing = ctx.getTransform().pose.centre();
        double bodyYaw = Math.toRadians(ctx.getTransform().pose.yaw());
        long seed = ctx.computeSeed();
        int minStart = plan.pointCount() > 0
                ? Math.max(plan.point(0).fixedAt(), -plan.windup)
                : -plan.windup;
        // World bottom height relative to the eye, with -64 used when no level is loaded.
        float floor = (float) ((level == null ? -64.0d : level.getMinY()) - eye.y);
        // Horizontal direction from the ground anchor to the facing centre, used by centerAngle to
        // pick which side of each arc is taken as its middle.
        float baseAngle = (float) Math.atan2(facing.z - ground.z, facing.x - ground.x);
        trail.begin(ctx, 1.0f);
        int count = 0;
        int markerTick = Integer.MIN_VALUE;
        int automaton = Integer.MAX_VALUE;
        boolean ringArc = false;
        Vec3 bloomPos = null;
        float bloomStrength = 0.0f;
        for (int j = 0; j < steps; j++) {
            MoveDefinition.HitGroup step = plan.group(reversed, j);
            int stepTick = step.do_();
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle) {
                markerTick = stepTick;
                continue;
            }
            if (count >= MAX_TARGETS) {
                continue;
            }
            double radius = BossMoves.radiusFor(count);
            int start = Math.max(minStart, stepTick - AttackMath.TRAVEL_TICKS[i]) + AttackMath.MARK_LEAD_TICKS[i];
            automaton = Math.min(automaton, start);
            // Each target gets its two arc angles from the move seed and its index, so the same
            // seed gives the same arcs on every frame.
            BossMoves.angles(seed, count, offset);
            float a = toScreenAngle(offset[0], bodyYaw);
            float b = toScreenAngle(offset[1], bodyYaw);
            float mid = centerAngle(a, b, baseAngle);
            // Passes the ages since the cue start and since impact, plus a per-target random value
            // taken from context slot 11 + count and scaled by 64.
            int out = trail.add(ground, (float) radius, tick - start, tick - stepTick,
                    ctx.randomAt(11 + count) * 64.0f, 1.0f);
            // A negative slot from add stops the walk, so later groups (including a later circle
            // group) are not examined.
            if (out < 0) {
                break;
            }
            trail.setRaw(out, BEAM_LAYER, a, b, mid, 0.0f);
            float impactAge = tick - stepTick;
            // ringArc becomes true when any target impact happened within the last 4 ticks.
            if (impactAge >= 0.0f && impactAge < 4.0f) {
                ringArc = true;
            }
            float signalAge = tick - start;
            // When several targets qualify, the last one in the loop sets the bloom. Its strength
            // decays as exp(-age / 3.2), so an age of 3.2 ticks gives about 0.37.
            if (signalAge >= 0.0f && signalAge < WINDOW + 2.0f) {
                bloomPos = projectToCamera(new Vec3(
                        ground.x + Math.cos(mid) * radius,
                        ground.y,
                        ground.z + Math.sin(mid) * radius), RANGE_LIMIT);
                bloomStrength = (float) Math.exp(-signalAge / (STEP_COUNT * 0.4d));
            }
            count++;
        }
        // With no beam slots filled, neither pass, the bloom nor the alpha overlay is applied.
        if (trail.if_() <= 0) {
            return;
        }
        // The sentinel is negative, so every markerAge >= 0 test below fails when there is no
        // circle group.
        float markerAge = markerTick == Integer.MIN_VALUE ? NO_VALUE : tick - markerTick;
        if (markerAge >= 0.0f && markerAge < 4.0f) {
            ringArc = true;
        }
        float local = (float) Math.toRadians(BossMoves.ANGLE);
        // First pass, drawn until 2 ticks after the circle; with no circle group, markerTick + 2
        // is near Integer.MIN_VALUE, so this pass is skipped.
        if (tick < markerTick + 2) {
            trail.setHeader(1, floor, 1.0f, local, markerAge / 20.0f);
            trail.do__8(canvas, constant8(), KIND, ringArc, true);
        }
        // Second pass, drawn from the earliest target start onward; at least one slot exists here,
        // so automaton holds a real tick.
        if (tick >= automaton) {
            trail.setHeader(1, floor, 2.0f, local, markerAge / 20.0f);
            trail.do__8(canvas, constant9(), KIND, ringArc, false);
        }
        // Window after the circle tick during which the long-range bloom shows: the full hold plus
        // half the linger.
        float close = AttackMath.HOLD_TICKS[i] + AttackMath.LINGER_TICKS[i] * 0.5f;
        double distance = Math.hypot(eye.x - ground.x, eye.z - ground.z);
        // When the viewer is more than 14 blocks away horizontally, the circle's bloom replaces
        // any target bloom. It fades from HOLD_TICKS to close, following AttackMath.smoothstep.
        if (markerAge >= 0.0f && markerAge < close && distance > LONG_RANGE) {
            bloomPos = projectToCamera(ground, RANGE_LIMIT);
            bloomStrength = 1.0f - (float) AttackMath.smoothstep(
                    AttackMath.HOLD_TICKS[i], close, markerAge);
        }
        if (bloomPos != null && bloomStrength > 0.0f) {
            canvas.applyAt(bloomPos, bloomStrength);
        }
        // Overlay alpha is ALPHA_SCALE times open times shut. open ramps over the CLOSE_MARK_TICKS
        // before the circle, and shut ramps down over 0.6 of the linger after the hold ends, so
        // alpha peaks at 0.25 when both factors are 1.
        if (markerTick != Integer.MIN_VALUE) {
            float open = (float) AttackMath.smoothstep(
                    markerTick - AttackMath.CLOSE_MARK_TICKS[i], markerTick, tick);
            float cut = markerTick + AttackMath.HOLD_TICKS[i];
            float shut = 1.0f - (float) AttackMath.smoothstep(
                    cut, cut + AttackMath.LINGER_TICKS[i] * 0.6d, tick);
            if (open * shut > 0.0f) {
                canvas.applyEffect(ALPHA_SCALE * open * shut);
            }
        }
    }

    @Override
    public void drawIcon(IconCanvas builder, int vertexBase) {
        // The outer pair of arcs uses radius FADE_B and the inner pair radius 0.45; the inner arc
        // bounds are offset by 0.25 in the same units from the outer ones, with a filled dot at
        // the centre.
        builder.setColor(vertexBase);
        builder.arc(0.0f, 0.0f, FADE_B, 0.09f, 0.06f, 0.44f);
        builder.arc(0.0f, 0.0f, FADE_B, 0.09f, 0.56f, 0.94f);
        builder.arc(0.0f, 0.0f, 0.45f, 0.08f, 0.31f, 0.69f);
        builder.arc(0.0f, 0.0f, 0.45f, 0.08f, 0.81f, 1.19f);
        builder.fillCircle(0.0f, 0.0f, 0.1f);
    }

    @Override
    public int iconSize() {
        return SLOT_COUNT;
    }

    /**
     * Mirrors a degree angle around a quarter turn, adds the body yaw, and wraps the result into
     * [0, 2π). With angle 0 and yaw 0 the result is π/2.
     */
    private static float toScreenAngle(double angleDeg, double bodyYawRad) {
        return (float) Mth.positiveModulo(
                Math.PI / 2.0d - Math.toRadians(angleDeg) + bodyYawRad, TWO_PI);
    }

    // Bisector of the arc a..b, flipped to whichever side lies nearer the given direction
    private static float centerAngle(float a, float b, float direction) {
        // The signed sweep lies in [-π, π), so the bisector falls on the shorter arc. With a =
        // 350° and b = 10°, the sweep is 20° and the candidate is 360°, which wraps to 0.
        float sweepSigned = wrapAngle(b - a);
        float candidate = a + sweepSigned * 0.5f;
        float alternate = candidate + (float) Math.PI;
        boolean clean = Math.abs(wrapAngle(candidate - direction))
                <= Math.abs(wrapAngle(alternate - direction));
        return (float) Mth.positiveModulo(clean ? candidate : alternate, TWO_PI);
    }

    /**
     * Raises a ground point to the height where the camera's look ray passes closest to that
     * column horizontally. The height is clamped between ground + 1.5 and ground + max(length,
     * 1.5).
     */
    private static Vec3 projectToCamera(Vec3 ground, double length) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 eye = IIIlI.getCameraPos();
        Vector3fc look = camera.forwardVector();
        double dx = eye.x - ground.x;
        double dz = eye.z - ground.z;
        double denom = look.x() * look.x() + look.z() * look.z();
        double y = ground.y + EYE_OFFSET;
        if (denom > 1.0E-6d) {
            // t is the ray parameter that minimises horizontal distance to the column. A nearly
            // vertical look (denom near zero) or a column behind the camera (t <= 0) leaves the
            // default height of ground + 1.5.
            double t = -(dx * look.x() + dz * look.z()) / denom;
            if (t > 0.0d) {
                y = eye.y + look.y() * t;
            }
        }
        return new Vec3(ground.x, Mth.clamp(y,
                ground.y + EYE_OFFSET, ground.y + Math.max(length, EYE_OFFSET)), ground.z);
    }

    /**
     * A flat world forces y = 65. No level, an unloaded chunk, or an empty column returns the
     * anchor unchanged. Otherwise the anchor either snaps to the heightmap surface or, when cover
     * lies above it, searches down for a floor.
     */
    private Vec3 groundPosition(IlIl ctx, ClientLevel level) {
        Vec3 fallback = ctx.getPoint(0);
        if (AttackRuntime.isFlatWorld()) {
            return new Vec3(fallback.x, 65.0d, fallback.z);
        }
        if (level == null) {
            return fallback;
        }
        int wx = Mth.floor(fallback.x);
        int wz = Mth.floor(fallback.z);
        if (!level.hasChunk(wx >> 4, wz >> 4)) {
            return fallback;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
        if (top <= level.getMinY()) {
            return fallback;
        }
        // The heightmap top lies at or below the anchor (with half a block of slack), so that
        // surface is the floor under it.
        if (top <= fallback.y + 0.5d) {
            return new Vec3(fallback.x, surfaceHeight(level, wx, top, wz), fallback.z);
        }
        // The first move in the loop happens before the first test, so the scan checks up to
        // STEP_COUNT blocks starting one below floor(y + 0.2); if none of them collides, the
        // anchor is returned unchanged.
        cursor.set(wx, Mth.floor(fallback.y + 0.2d), wz);
        for (int steps = 0; steps < STEP_COUNT; steps++) {
            cursor.setY(cursor.getY() - 1);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return new Vec3(fallback.x, surfaceHeight(level, wx, cursor.getY() + 1, wz), fallback.z);
            }
        }
        return fallback;
    }

    /**
     * column is the first Y above the support block. The height is the support block's shape top,
     * or column itself when that shape is empty, and a snow block at column raises it further. A
     * half-height block below column 70 gives 69 + 0.5 = 69.5.
     */
    private double surfaceHeight(ClientLevel level, int wx, int column, int wz) {
        cursor.set(wx, column - 1, wz);
        VoxelShape support = level.getBlockState(cursor).getShape(level, cursor);
        double top = support.isEmpty()
                ? (double) column : (column - 1) + support.max(Direction.Axis.Y);
        cursor.set(wx, column, wz);
        BlockState state = level.getBlockState(cursor);
        if (state.is(Blocks.SNOW)) {
            top = column + state.getShape(level, cursor).max(Direction.Axis.Y);
        }
        return top;
    }

    /**
     * Wraps into [-π, π): 3π/2 becomes -π/2 and π becomes -π.
     */
    private static float wrapAngle(float angle) {
        return (float) (angle - TWO_PI * Math.floor(angle / TWO_PI + 0.5d));
    }
    /**
     * Holds the outcome of resolving one constant slot, either a value or a LinkageError. keep
     * uses compareAndSet, so the first stored outcome wins and every caller sees it. A stored
     * error is rethrown on each get.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int order, Object value, LinkageError error) {
            cells.compareAndSet(order, null, new Linkage(value, error));
            return cells.get(order);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs a bootstrap handle and requires a CallSite whose target type equals args[2]. Errors
         * pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a handle whose first of at least two parameters is a Lookup, invokes it, and
         * then casts the result through an identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object owner = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(owner);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Prefers a LinkageError cause when one exists; otherwise maps the reflective exception to
         * the matching linkage error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }
        /**
         * Generic erasure makes the cast unchecked, so any Throwable leaves the method without a
         * checked-exception declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes a constant, keyed by the caller class name and the constant name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String id) {
        // The seed combines the caller class name hash and the constant name hash, so the same id
        // string yields different output for a different caller or name.
        int key = (caller.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x7F0235AA;
        char[] block = id.toCharArray();
        for (int i = 0; i < block.length; i++) {
            // Each char is XORed with bits 16 and up of a linear congruential sequence advanced
            // once per char; Java int overflow wraps, so the sequence repeats exactly.
            key = key * 1103515245 + 12345;
            block[i] ^= (key >>> 16);
        }
        // Four chars pack into a long and two chars into an int, high chars first; any other type
        // yields the interned string.
        if (type == long.class) {
            return (long) block[0] << 48 | (long) block[1] << 32 | (long) block[2] << 16 | block[3];
        }
        if (type == int.class) {
            return block[0] << 16 | block[1];
        }
        return new String(block).intern();
    }
    /**
     * Slot 0 is resolved on the first call; later calls return the cached value or rethrow the
     * cached error.
     */
    private static String constant0() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        return (String) link.get();
    }
    /**
     * Slot 1 caches the bootstrap handle; a reflective failure is stored as the LinkageError
     * produced by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(StrikeTelegraph.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }
    /**
     * Matches bootstrap's parameters (Lookup, String, Class, String) with an Object return, as
     * findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, types);
    }
    /**
     * constant1 through constant9 use slots 2 through 10, which together with slots 0 and 1 fill
     * all 11 cells.
     */
    private static String constant1() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant2() {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant3() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant4() {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant5() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(6, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant6() {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(7, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant7() {
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(8, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant8() {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(9, null, e);
            }
        }
        return (String) link.get();
    }
    private static String constant9() {
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                link = Linkage.keep(10, null, e);
            }
        }
        return (String) link.get();
    }
}
