/*
 * Draws the ground marks, timed effects, screen layers and aim point for a boss attack whose hit
 * groups are circles, and registers one shared instance under three attack keys. drawTelegraph
 * sends one named attack to a single mark at point 0 and every other attack to renderMulti.
 * renderMulti derives each group's mark, close and hit ticks from the move's per-kind timing
 * tables, schedules effects on the context's tracker, and lets renderStack draw each distinct mark
 * tick once near the camera. addScreenEffects fills this instance's UniformBuffer with one layer
 * per active circle, emits one or two passes depending on whether hits are still charging, past
 * their hit tick, or both, and aims at the latest hit that has passed. The effect keys come from
 * lazily linked constants that Linkage caches once per slot, and a cached failure is rethrown on
 * every later read.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/*
 * Renders the marks, trails and aim hint for the targets of a boss attack.
 */
public final class l1II implements AttackRenderer {

    /**
     * Arc size written into slot 2 of every layer that addScreenEffects adds.
     */
    private static final float ARC_SIZE = 1.75F;
    // Minimum aim height above the target.
    private static final double MIN_OFFSET = 1.5D;
    /**
     * Upper bound on the aim height above a target in aimPoint, and the assumed depth of the world
     * bottom below the camera when no level is loaded.
     */
    private static final double MAX_HEIGHT = 64.0D;

    private static final float ZERO = 0.0F;
    private static final float ONE = 1.0F;
    private static final float TWO = 2.0F;
    private static final int PRIORITY = 30;

    /**
     * Per-instance layer buffer. Because register shares one instance, all three keys write into
     * this same buffer, and addScreenEffects restarts it with begin on each call before adding
     * layers.
     */
    private final UniformBuffer tracker = new UniformBuffer();

    /**
     * Per-mark scale jitter: renderMulti cycles through it by group index (group 5 uses 0.96), and
     * renderStack indexes it by draw rank 0 to 2.
     */
    private static final float[] SCALES = {1.0F, 0.96F, 1.04F, 0.93F};
    /**
     * Largest lead, in ticks, of the windup-only effect before a group's close tick.
     */
    private static final int FALL_TICKS = 14;

    /**
     * Registers a single renderer under three keys, so all three keys share its tracker state.
     */
    public static void register(final I1l1 registry) {
        final l1II renderer = new l1II();
        registry.register(text0(), renderer);
        registry.register(text1(), renderer);
        registry.register(text2(), renderer);
    }

    /**
     * Only the attack named by text3 takes the single-mark path, and every other name takes the
     * multi-group path.
     */
    @Override
    public void drawTelegraph(final IlIl ctx) {
        if (text3().equals(ctx.attackName())) {
            renderSingle(ctx);
            return;
        }
        renderMulti(ctx);
    }

    private static void renderSingle(final IlIl ctx) {
        // A NaN progress means there is no valid timeline position, so nothing is scheduled.
        final float progress = ctx.getCurrent();
        if (Float.isNaN(progress)) {
            return;
        }
        final Vec3 pos = attackPos(ctx, 0);
        // Jitters the scale around 1 by at most 0.025 for a value in [0,1]. For randomAt(41) = 0.7
        // it gives 1 + 0.2 * 0.05 = 1.01.
        final float scale = ONE + (ctx.randomAt(41) - 0.5F) * 0.05F;
        ctx.getTracker().playAtProgressAt(ZERO, text4(), ONE, scale, pos);
        // The effect above is scheduled at progress 0, while l1Il.play is only called once
        // progress has reached 0.
        if (progress >= ZERO) {
            l1Il.play(pos);
        }
    }

    private static void renderMulti(final IlIl ctx) {
        final float progress = ctx.getCurrent();
        if (Float.isNaN(progress)) {
            return;
        }
        final MoveDefinition attack = ctx.getAttack();
        // The airborne flag selects which set of hit groups the move supplies, in this method and
        // in addScreenEffects.
        final boolean special = ctx.isAirborne();
        final boolean windup = text5().equals(ctx.attackName());
        final int n = attack.groupCount(special);
        // The timing row ordinal p indexes every per-kind tick table in AttackMath, so all groups
        // of one move share the same lead and close offsets.
        final int p = AttackMath.TimingRow.of(attack.kind).ordinal();
        // heights holds each group's mark tick. Integer.MIN_VALUE marks groups that are not
        // circles, and later loops skip them.
        final int[] heights = new int[n];
        final Vec3[] targets = new Vec3[n];
        final Vec3 ref = IIIlI.getCameraPos();

        // first and last start at opposite extremes. With no circle groups they never cross, so
        // the loop effect at the end is not started.
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;

        // The move-wide effect starts at minus the windup, which is the earliest tick of the
        // timeline.
        ctx.getTracker().playAtProgress(-attack.windup, text6(), ONE, ONE);

        for (int i = 0; i < n; i++) {
            final MoveDefinition.HitGroup entry = attack.group(special, i);
            if (!(entry.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle target)) {
                heights[i] = Integer.MIN_VALUE;
                continue;
            }
            // Negative point indices are clamped to 0. An index past the move's point list falls
            // back to minus the windup as the mark base tick.
            final int index = Math.max(0, target.do__9());
            // Mark tick = base tick + lead. For example, a point fixed at tick 10 with a lead of 4
            // gives a mark at tick 14.
            heights[i] = (index < attack.pointCount() ? attack.point(index).fixedAt() : -attack.windup)
                    + AttackMath.MARK_LEAD_TICKS[p];
            first = Math.min(first, heights[i]);
            final int tick = entry.do_();
            // The close tick comes CLOSE_MARK_TICKS before the hit tick, and last keeps the latest
            // close over all circle groups.
            final int end = tick - AttackMath.CLOSE_MARK_TICKS[p];
            last = Math.max(last, end);
            final float scale = SCALES[i % SCALES.length];
            targets[i] = attackPos(ctx, index);
            if (windup) {
                // Starts at most FALL_TICKS before the close but never before the mark. With mark
                // 5 and close 30 it starts at 16, and with mark 20 and close 30 it starts at 20.
                ctx.getTracker().playAtProgressAt(Math.max(heights[i], end - FALL_TICKS), text7(), 0.8F, scale, targets[i]);
            }
            ctx.getTracker().playAtProgressAt(end, text8(), ONE, scale, targets[i]);
            ctx.getTracker().playAtProgressAt(tick, text9(), ONE, scale, targets[i]);
            // The distance sound plays only while the player is ready, the hit tick is in range,
            // and progress is no more than 6 ticks past the hit tick.
            if (ctx.isPlayerReady() && ctx.isInRange(tick) && progress - tick <= 6.0F) {
                ctx.getTracker().playDistanceSound(targets[i], ctx.stateAt(index), 3.5F);
            }
        }

        // Draw each distinct height once.
        for (int i = 0; i < n; i++) {
            // The O(n squared) scan keeps only the first group of each mark tick. renderStack then
            // finds every target sharing that tick by itself, so one call covers the whole group.
            boolean dup = heights[i] == Integer.MIN_VALUE;
            for (int k = 0; k < i && !dup; k++) {
                dup = heights[k] == heights[i];
            }
            if (!dup) {
                renderStack(ctx, heights[i], text10(), targets, heights, heights[i], ref);
            }
        }

        // Span from the earliest height to the latest end, anchored at the target nearest the player.
        if (windup && first < last) {
            // If more than one target is at the same nearest distance, nearest keeps the earliest
            // one.
            ctx.getTracker().startLoop(text11(), first, last, ONE, nearest(targets, ref));
        }
    }

    /**
     * key and width both receive the same mark tick from renderMulti. key is the scheduling tick
     * and the range check, and width selects which targets belong to this stack.
     */
    private static void renderStack(final IlIl ctx, final float key, final String effect,
            final Vec3[] targets, final int[] heights, final int width, final Vec3 ref) {
        if (!ctx.isInRange(key)) {
            return;
        }
        int n = 0;
        for (int i = 0; i < targets.length; i++) {
            if (heights[i] == width && targets[i] != null) {
                n++;
            }
        }
        // Dims the non-nearest marks by 1 over the square root of the stack size. Four targets
        // give 0.5, and a single target or none gives 1.
        final float fade = (float) (ONE / Math.sqrt(Math.max(1, n)));
        final boolean[] used = new boolean[targets.length];
        // At most three marks are drawn per stack, which matches the three entries of SCALES that
        // rank can index.
        final Vec3[] picked = new Vec3[3];

        int rank = 0;
        // Each pass picks the nearest target to the camera that has not been used yet. Crowded
        // picks are consumed without advancing rank, so the loop ends when three are drawn or no
        // candidate remains.
        while (rank < picked.length) {
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < targets.length; i++) {
                if (!used[i] && heights[i] == width && targets[i] != null
                        && targets[i].distanceToSqr(ref) < bestDist) {
                    bestDist = targets[i].distanceToSqr(ref);
                    best = i;
                }
            }
            if (best < 0) {
                return;
            }
            used[best] = true;
            // Skip targets within 1.5 blocks of one already drawn.
            boolean crowded = false;
            for (int r = 0; r < rank; r++) {
                // 2.25 is 1.5 squared, which lets the comparison use squared distance without a
                // square root.
                if (picked[r].distanceToSqr(targets[best]) < 2.25D) {
                    crowded = true;
                }
            }
            if (crowded) {
                continue;
            }
            picked[rank] = targets[best];
            // The nearest mark is drawn at full strength, the others faded by the count.
            ctx.getTracker().playAtProgressAt(key, effect, rank == 0 ? ONE : fade, SCALES[rank], targets[best]);
            rank++;
        }
    }

    /**
     * Returns null when every entry is null, which covers both an empty array and a move with no
     * circle groups.
     */
    private static Vec3 nearest(final Vec3[] targets, final Vec3 ref) {
        Vec3 best = null;
        for (final Vec3 target : targets) {
            if (target != null && (best == null || target.distanceToSqr(ref) < best.distanceToSqr(ref))) {
                best = target;
            }
        }
        return best;
    }

    @Override
    public void addScreenEffects(final IlIl ctx, final ScreenEffects output) {
        final MoveDefinition attack = ctx.getAttack();
        final boolean special = ctx.isAirborne();
        final int n = attack.groupCount(special);
        final float progress = ctx.getCurrent();
        final AttackMath.TimingRow pattern = AttackMath.TimingRow.of(attack.kind);
        final int p = pattern.ordinal();
        // One tick per call is used both as the step passed to begin and as the step passed to
        // each add.
        final float dt = ONE;

        tracker.begin(ctx, dt);

        // Bottom of the world relative to the player.
        final ClientLevel level = Minecraft.getInstance().level;
        // Bottom of the world measured from the camera height. For a minimum Y of -64 and a camera
        // at Y 70 it is -134.
        final float floorY = (float) ((level == null ? -MAX_HEIGHT : level.getMinY()) - IIIlI.getCameraPos().y);

        boolean charging = false;
        boolean aiming = false;
        boolean live = false;

        int priorityTick = Integer.MIN_VALUE;
        Vec3 priorityPos = null;

        for (int i = 0; i < n; i++) {
            final MoveDefinition.HitGroup entry = attack.group(special, i);
            if (!(entry.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Circle target)) {
                continue;
            }
            final int index = Math.max(0, target.do__9());
            // Same mark tick as renderMulti computes, here used as the time origin for each layer.
            final int floor = (index < attack.pointCount() ? attack.point(index).fixedAt() : -attack.windup)
                    + AttackMath.MARK_LEAD_TICKS[p];
            final int tick = entry.do_();
            // A group stays visible from minus the windup until its hit tick plus hold, linger and
            // fade. Outside that window it adds no layer and sets no flags.
            final int end = tick + AttackMath.HOLD_TICKS[p] + AttackMath.LINGER_TICKS[p] + AttackMath.FADE_TICKS[p];
            if (progress < -attack.windup || progress > end) {
                continue;
            }
            final Vec3 pos = attackPos(ctx, index);
            // Per-group offsets derived from randomAt(11 + i) and randomAt(31 + i) keep each
            // layer's heading and arc angle fixed for the group across frames. 6.2831855 is 2 pi.
            float heading = ctx.randomAt(11 + i) * 64.0F;
            int layer = tracker.add(pos, (float) target.radius(), progress - floor, progress - tick, heading, dt);
            // A negative layer means the buffer refused the entry, so this group and all later
            // groups are left out.
            if (layer < 0) {
                break;
            }
            tracker.setRaw(layer, 2, ctx.randomAt(31 + i) * 6.2831855F,
                    ARC_SIZE, ZERO, 0.0F);

            // Negative timing means the hit is still ahead. Zero or more means it has passed, and
            // the first 4 ticks after it count as live.
            final float timing = progress - tick;
            charging |= timing < ZERO;
            aiming |= timing >= ZERO;
            live |= timing >= ZERO && timing < 4.0F;
            // Among hits that have passed, the one with the latest hit tick wins. A later group
            // with an equal tick does not replace it.
            if (timing >= ZERO && tick > priorityTick) {
                priorityTick = tick;
                priorityPos = pos;
            }
        }

        if (tracker.if_() > 0) {
            // When some hits are ahead and others have passed, two passes are emitted with header
            // values 1 and 2 and opposite final flags. Otherwise a single pass with header value 0
            // receives the charging flag directly.
            if (charging && aiming) {
                tracker.setHeader(1, floorY, p, ONE, ZERO);
                tracker.do__8(output, text12(), pattern, live, true);
                tracker.setHeader(1, floorY, p, TWO, ZERO);
                tracker.do__8(output, text13(), pattern, live, false);
            } else {
                tracker.setHeader(1, floorY, p, ZERO, 0.0F);
                tracker.do__8(output, text14(), pattern, live, charging);
            }
        }

        // The aim point is set only when at least one hit has passed its tick.
        if (priorityPos != null) {
            output.applyAt(aimPoint(priorityPos), ONE);
        }
    }

    private static Vec3 aimPoint(final Vec3 pos) {
        final Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        final Vec3 eye = IIIlI.getCameraPos();
        final Vector3fc forward = camera.forwardVector();
        final double ox = eye.x - pos.x;
        final double oz = eye.z - pos.z;
        // a is the squared length of the forward vector projected onto the horizontal plane. Below
        // 1e-6 the camera looks almost straight up or down, and the projection cannot be divided
        // by.
        final double a = forward.x() * forward.x() + forward.z() * forward.z();
        double y = pos.y + MIN_OFFSET;
        if (a > 1.0E-6D) {
            // t is the distance along the view ray at which its horizontal projection comes
            // closest to the target column. With the eye at (0,80,0), the target at (10,64,0) and
            // forward (0.8,-0.6,0): a = 0.64, t = 8 / 0.64 = 12.5, and y = 80 - 7.5 = 72.5.
            final double t = -(ox * forward.x() + oz * forward.z()) / a;
            // If t is zero or negative the target is behind or beside the view, and y keeps the
            // default of 1.5 blocks above the target.
            if (t > 0.0D) {
                y = eye.y + forward.y() * t;
            }
        }
        // Keeps the aim point between 1.5 and 64 blocks above the target. In the example above,
        // 72.5 lies in [65.5, 128] and is kept.
        y = Mth.clamp(y, pos.y + MIN_OFFSET, pos.y + MAX_HEIGHT);
        return new Vec3(pos.x, y, pos.z);
    }

    @Override
    public void drawIcon(final IconCanvas builder, final int color) {
        // The icon is a vertical line with a ring and a filled dot near its top, all in the given
        // color.
        builder.setColor(color);
        builder.line(ZERO, 0.6F, ZERO, -0.95F, 0.12F);
        builder.circle(ZERO, 0.62F, 0.34F, 0.07F);
        builder.fillCircle(ZERO, 0.62F, 0.12F);
    }

    @Override
    public int iconSize() {
        // Returns the constant 30.
        return PRIORITY;
    }

    private static Vec3 attackPos(final IlIl ctx, final int index) {
        final MoveDefinition attack = ctx.getAttack();
        Vec3 base;
        // Fixed points use their stored position. Otherwise the target follows the owner's current
        // position plus a predicted drift.
        if (ctx.isPointFixed(index)) {
            base = ctx.getPoint(index);
        } else {
            base = ctx.getEntityPosition();
            final Entity owner = ctx.getEntity();
            if (owner != null && index < attack.pointCount()) {
                // The lead is converted to ticks at 20 per second and rounded. A lead of 0.02
                // rounds to 0 ticks, so no drift is added.
                final int delay = Math.round(attack.point(index).lead() * 20.0F);
                if (delay != 0) {
                    // Drift is the owner's horizontal movement over the last tick multiplied by
                    // the lead ticks. Moving 0.2 blocks per tick with a 10-tick lead gives 2
                    // blocks, which a maxLead of 1.5 cuts to 1.5.
                    Vec3 drift = new Vec3(owner.getX() - owner.xo, 0.0D, owner.getZ() - owner.zo)
                            .scale(delay);
                    final double max = attack.point(index).maxLead();
                    if (drift.length() > max) {
                        drift = drift.normalize().scale(max);
                    }
                    base = base.add(drift);
                }
            }
        }
        // Only Y is replaced by the ground height. X and Z keep the fixed or predicted position.
        return new Vec3(base.x, groundY(base), base.z);
    }

    private static final double FLAT_GROUND_Y = 65.0D;

    private static double groundY(final Vec3 fallback) {
        // Flat worlds skip all block queries and use a fixed ground height.
        if (AttackRuntime.isFlatWorld()) {
            return FLAT_GROUND_Y;
        }
        final ClientLevel level = Minecraft.getInstance().level;
        final int x = Mth.floor(fallback.x);
        final int z = Mth.floor(fallback.z);
        // An unloaded chunk or a missing level leaves the input height unchanged.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) {
            return fallback.y;
        }
        final int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A heightmap value at or below the world minimum means the column has no blocking
        // surface.
        if (surface <= level.getMinY()) {
            return fallback.y;
        }
        // Position is at or above the surface: use the surface height.
        if (surface <= fallback.y + 0.5D) {
            return surfaceY(level, x, surface, z);
        }
        // Position is below the surface (under a roof): search up to 8 blocks down for a collision shape.
        final BlockPos.MutableBlockPos cursor =
                new BlockPos.MutableBlockPos(x, Mth.floor(fallback.y + 0.2D), z);
        for (int i = 0; i < 8; i++) {
            cursor.setY(cursor.getY() - 1);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                // The block above the first solid hit is treated as the standing position.
                return surfaceY(level, x, cursor.getY() + 1, z);
            }
        }
        return fallback.y;
    }

    /** Exact walk-on height of the block directly under a standing position {@code top}. */
    private static double surfaceY(final ClientLevel level, final int x, final int top, final int z) {
        final BlockPos below = new BlockPos(x, top - 1, z);
        final VoxelShape shape = level.getBlockState(below).getShape(level, below);
        double result = shape.isEmpty() ? top : (top - 1) + shape.max(Direction.Axis.Y);
        // A snow layer at the position raises the height.
        final BlockPos at = new BlockPos(x, top, z);
        final BlockState state = level.getBlockState(at);
        // A snow block at the standing position overrides the block below, and the result becomes
        // top plus the snow shape's height.
        if (state.is(Blocks.SNOW)) {
            result = top + state.getShape(level, at).max(Direction.Axis.Y);
        }
        return result;
    }

    /**
     * Combines the class-name and tag hashes into a seed (the XOR applies after the addition),
     * then XORs each char with the high 16 bits of a linear congruential sequence. Four chars are
     * packed into a long, two into an int, and otherwise the result is an interned String.
     */
    private static Object Sn(final MethodHandles.Lookup caller, final String tag, final Class<?> type,
            final String blob) {
        int state = caller.lookupClass().getName().hashCode() * 31 + tag.hashCode() ^ 0x7CFDF633;
        char[] enc = blob.toCharArray();
        for (int i = 0; i < enc.length; i++) {
            state = state * 1103515245 + 12345;
            enc[i] ^= state >>> 16;
        }
        if (type == long.class) {
            return (long) enc[0] << 48 | (long) enc[1] << 32 | (long) enc[2] << 16 | enc[3];
        } else if (type == int.class) {
            return enc[0] << 16 | enc[1];
        }
        return new String(enc).intern();
    }

    /**
     * Like every textN accessor below, this links its slot on first use through the bootstrap
     * handle and caches the result in Linkage. A LinkageError is cached as well and rethrown on
     * each later call.
     */
    private static String text0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the four-argument type from
     * bootstrapType, which is the same shape as Sn. Reflective failures are turned into linkage
     * errors before they are cached.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(l1II.class, "",
                        bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class,
                String.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * One of the three registration keys, together with text0 and text2.
     */
    private static String text1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * The attack name that drawTelegraph routes to renderSingle.
     */
    private static String text3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * The attack name that turns on the windup effect and the loop in renderMulti.
     */
    private static String text5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text6() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text7() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text8() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text9() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * The effect key that renderStack draws once for each distinct mark tick.
     */
    private static String text10() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text11() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * Effect key for the first of the two passes used while hits are both ahead and already past.
     */
    private static String text12() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String text13() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * Effect key for the single pass used when hits are all ahead or all past.
     */
    private static String text14() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.constant(bootstrap(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (final LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage {

        /**
         * Sixteen slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 15 each hold one
         * textN constant.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);

        private final Object value;

        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win. A caller that loses a race returns the
         * already stored entry, so every reader sees the same value or error.
         */
        static Linkage keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals the requested
         * type in args[2]. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return r;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Rejects a bootstrap handle whose first parameter is not a Lookup or that has
                // fewer than two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the bootstrap's result through an identity handle of the requested type
                // checks it against that type before it is returned.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError already present as the cause is reused as it is. Otherwise the
            // exception kind chooses the matching error, with IncompatibleClassChangeError as the
            // default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
