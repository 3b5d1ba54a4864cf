/*
 * Builds the preview for an attack made of several segments. addPreview places timed markers
 * through the context's tracker. addScreenEffects gathers the footprint of each visible segment
 * into the shared builder and submits it in one or two passes, and drawIcon draws a fixed glyph.
 * Segment positions come from getPosition, which either takes a fixed point or leads the entity by
 * its motion, then snaps the result onto the ground through groundHeight and surfaceHeight. The
 * marker and pass names come from the constantN accessors, which resolve each value once and cache
 * it, along with any linkage failure, in the Linkage cells.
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
import cyou.rimuru.mrityu.boss.attack.Shape.Line;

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

/**
 * Preview for a segmented attack: footprint geometry per segment, timeline markers at each segment's
 * start and hit ticks, and markers at the points nearest the view centre.
 */
public final class lllI implements AttackRenderer {
    /** Default height of a segment's preview column. */
    private static final double DEFAULT_RANGE = 10;
    /** Extra height added above an airborne segment's own position. */
    private static final double HEIGHT_MARGIN = 6;
    /**
     * Minimum lift used by clampHeight: the marked point is never placed lower than one unit above
     * the segment's base.
     */
    private static final double UNIT = 1;

    /** Collects the segments' geometry for drawing. */
    private final UniformBuffer builder = new UniformBuffer();

    /**
     * Per-marker multipliers. addPreview cycles them by segment index (segment 5 gets SCALES[1] =
     * 0.96), and addNearestMarkers indexes them by marker count, so it only reads the first three
     * entries.
     */
    private static final float[] SCALES = {1f, 0.96f, 1.04f, 0.93f};

    /**
     * Registers one new renderer under the key from constant0(). Because that key resolves lazily,
     * a linkage failure shows up here as a thrown LinkageError.
     */
    public static void do__5(final I1l1 registry) {
        final lllI renderer = new lllI();
        registry.register(constant0(), renderer);
    }

    /**
     * Delegates to the static addPreview, so this path never touches the builder's state.
     */
    @Override
    public void drawTelegraph(final IlIl ctx) {
        addPreview(ctx);
    }

    /**
     * Timeline markers at each segment's start and hit ticks, plus markers at the points of each lane
     * nearest the view centre.
     */
    private static void addPreview(final IlIl ctx) {
        // A NaN progress means there is no timeline position, so nothing is placed and the tracker
        // is never called.
        if (Float.isNaN(ctx.getCurrent())) {
            return;
        }

        final MoveDefinition attack = ctx.getAttack();
        final boolean airborne = ctx.isAirborne();
        // Each per-segment array below is sized by this count. Zero segments gives empty arrays,
        // both loops do nothing, and the final startLoop guard is skipped.
        final int segments = attack.groupCount(airborne);
        // This row ordinal indexes the per-row tables CLOSE_MARK_TICKS and MARK_LEAD_TICKS.
        final int type = AttackMath.TimingRow.of(attack.kind).ordinal();

        final Vec3 center = IIIlI.getCameraPos();
        // Runs once per call at tick -windup, before tick zero, whatever the segment count.
        ctx.getTracker().playAtProgress(-attack.windup, constant1(), 1f, 1f);

        final Vec3[] points = new Vec3[segments];
        final Vec3[] floor = new Vec3[segments];
        final int[] slots = new int[segments];
        // Holds the latest segment start tick and becomes the loop end passed to startLoop. It
        // stays at MIN_VALUE only when there are no segments, and the segments > 0 guard excludes
        // that case.
        int span = Integer.MIN_VALUE;

        for (int index = 0; index < segments; index++) {
            // The segment's shape, if it is a Line, overrides the default yaw, range and arc
            // below. Otherwise the defaults from getYaw and IlII are used.
            final Line custom = ctx.do__3(index) instanceof Line seg ? seg : null;
            final int slot = getSlot(ctx, index);
            // Each lane's start tick is the fixedAt tick of the segment's point, or -windup when
            // the slot is past the attack's points. Segments that share a value here count as one
            // lane in the second loop.
            slots[index] = slot < attack.pointCount() ? attack.point(slot).fixedAt() : -attack.windup;

            final int tick = attack.group(airborne, index).do_();
            // For example, a hit tick of 40 with a CLOSE_MARK_TICKS entry of 10 gives a start tick
            // of 30.
            final int startTick = tick - AttackMath.CLOSE_MARK_TICKS[type];
            span = Math.max(span, startTick);
            final float mul = SCALES[index % SCALES.length];
            final Vec3 pos = getPosition(ctx, slot);
            points[index] = pos;

            // Projection of the view centre onto the segment's facing line, at the segment's height.
            final double yaw = custom != null ? custom.if__2() : getYaw(ctx, index);
            // Horizontal unit vector of the yaw, (-sin, cos), so a yaw of 0 faces +z.
            final double fx = -Math.sin(yaw);
            final double fz = Math.cos(yaw);
            // Signed distance of the camera along the facing line, negative when the camera is
            // behind the segment. Example: pos (0,64,0), yaw 0 and camera (3,70,5) give along 5
            // and ground (0,64,5).
            final double along = ((center.x - pos.x) * fx + (center.z - pos.z) * fz);
            final Vec3 ground = new Vec3(pos.x + along * fx, pos.y, pos.z + along * fz);
            floor[index] = ground;

            // Markers at the segment's start tick and at its hit tick.
            ctx.getTracker().playAtProgressAt(startTick, constant2(), 1f, mul, pos);
            // The same multiplier mul is applied to both markers, so segments in the same SCALES
            // cycle position match.
            ctx.getTracker().playAtProgressAt(tick, constant3(), 1f, mul, pos);

            // Marker on the facing line, delayed by its distance over the range and weighted by distance.
            final double distance = Math.abs(along);
            // Later divided with a floor of 0.1, so a zero or negative range cannot divide by
            // zero.
            final double range = custom != null ? custom.try_()
                    : cyou.rimuru.mrityu.boss.attack.moves.IlII.do__8(attack);
            // The default arc here is 640, unlike the 0.75 default used for the footprint in
            // addScreenEffects.
            final double arc = custom != null ? custom.do__9() : 640.0;
            // The weight is the product of AttackMath.smoothstep over distances 4 to 16 and
            // AttackMath.fade of the distance against the arc.
            final float swing = (float) (AttackMath.smoothstep(4.0, 16.0, distance) * AttackMath.fade(distance, arc));
            // Markers with a weight of 0.02 or less are not placed.
            if (swing > 0.02f) {
                // The marker is delayed by distance over range. For example, distance 12 with
                // range 6 places it 2 ticks after the hit tick.
                ctx.getTracker().playAtProgressAt((float) tick + (float) (distance / Math.max(range, 0.1)),
                        constant4(), swing, mul, floor[index]);
            }
        }

        // Once per distinct lane start, mark the nearest projected points and the nearest segment positions.
        for (int index = 0; index < segments; index++) {
            // Checks every earlier segment for the same lane start, so each distinct start is
            // handled once, by its first segment. The cost is quadratic in the segment count.
            boolean seen = false;
            for (int prior = 0; prior < index; prior++) {
                seen |= slots[prior] == slots[index];
            }
            if (seen) {
                continue;
            }
            // Marks the nearest projected ground points at the lane start. The next call marks the
            // nearest segment positions after the row's lead. Both calls pass the slots array so
            // only this lane's points are considered.
            addNearestMarkers(ctx, slots[index], constant5(), floor, slots, slots[index], center);
            addNearestMarkers(ctx, slots[index] + AttackMath.MARK_LEAD_TICKS[type], constant6(), points, slots,
                    slots[index], center);
        }

        if (segments > 0) {
            // The loop runs from the first segment's lane start plus the lead up to span, at the
            // segment position nearest the camera. getPosition always returns a new Vec3, so
            // nearest gets non-null points here.
            ctx.getTracker().startLoop(constant7(), slots[0] + AttackMath.MARK_LEAD_TICKS[type],
                    span, 1f, nearest(points, center));
        }
    }

    /**
     * Marks up to three of the lane's points nearest the centre, nearest first, skipping any point within
     * 1.5 blocks of one already marked. Does nothing when the context rejects the tick.
     */
    private static void addNearestMarkers(final IlIl ctx, final float intensityTick,
            final String fieldName, final Vec3[] anchors, final int[] slots,
            final int slot, final Vec3 center) {
        // When the context rejects the tick, nothing is counted or marked.
        if (!ctx.isInRange(intensityTick)) {
            return;
        }
        // Markers after the first shrink with the number of points in the lane.
        int welded = 0;
        for (int index = 0; index < anchors.length; index++) {
            welded += slots[index] == slot && anchors[index] != null ? 1 : 0;
        }
        final float scale = (float) (1.0 / Math.sqrt(Math.max(1, welded)));
        // Every candidate examined is marked taken, including those rejected for overlap. Each
        // candidate is therefore tried once, and the loop ends after at most anchors.length
        // rounds.
        final boolean[] taken = new boolean[anchors.length];
        final Vec3[] placed = new Vec3[3];
        int count = 0;
        while (count < placed.length) {
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int index = 0; index < anchors.length; index++) {
                if (!taken[index] && slots[index] == slot && anchors[index] != null) {
                    // Squared distances keep the same order as true distances, so no square root
                    // is needed.
                    final double near = anchors[index].distanceToSqr(center);
                    if (near < bestDistance) {
                        bestDistance = near;
                        best = index;
                    }
                }
            }
            // No untried candidates remain, so the lane may end with fewer than three markers.
            if (best < 0) {
                return;
            }
            taken[best] = true;
            boolean overlapping = false;
            for (int prior = 0; prior < count; prior++) {
                // 2.25 is 1.5 squared, the minimum spacing between placed markers.
                overlapping |= placed[prior].distanceToSqr(anchors[best]) < 2.25;
            }
            if (overlapping) {
                continue;
            }
            // count advances only when a marker is placed, so skipped overlaps do not use up one
            // of the three slots.
            placed[count] = anchors[best];
            // The nearest point gets full weight, the others the lane's scale.
            ctx.getTracker().playAtProgressAt(intensityTick, fieldName, count == 0 ? 1f : scale,
                    SCALES[count], anchors[best]);
            count++;
        }
    }

    /**
     * Linear scan that skips nulls and keeps the first point on ties. It returns null for an empty
     * array or one that is all null.
     */
    private static Vec3 nearest(final Vec3[] points, final Vec3 center) {
        Vec3 best = null;
        for (Vec3 point : points) {
            if (point != null && (best == null
                    || point.distanceToSqr(center) < best.distanceToSqr(center))) {
                best = point;
            }
        }
        return best;
    }

    /**
     * Draws footprints in this order: begin, then add and setRaw for each visible segment, then
     * setHeader and do__8 for each pass. builder is per-instance state that is reset by begin on
     * every call. out also receives a point for each segment that has just landed.
     */
    @Override
    public void addScreenEffects(final IlIl ctx, final ScreenEffects out) {
        final MoveDefinition attack = ctx.getAttack();
        final boolean airborne = ctx.isAirborne();
        final int segments = attack.groupCount(airborne);
        final float age = ctx.getCurrent();
        final AttackMath.TimingRow type = AttackMath.TimingRow.of(attack.kind);
        final int kind = type.ordinal();
        // Sum of the type's phase lengths, added to each segment's visible window.
        final int warmup = AttackMath.HOLD_TICKS[kind] + AttackMath.LINGER_TICKS[kind] + AttackMath.FADE_TICKS[kind];

        // Collect every segment's footprint, then draw it all at once.
        this.builder.begin(ctx, 1f);
        boolean inZone = false;
        boolean telegraphing = false;
        boolean forecastSeen = false;
        for (int index = 0; index < segments; index++) {
            final MoveDefinition.HitGroup timing = attack.group(airborne, index);
            final Line custom = ctx.do__3(index) instanceof Line seg ? seg : null;
            final int slot = getSlot(ctx, index);
            final double range = custom != null ? custom.try_()
                    : cyou.rimuru.mrityu.boss.attack.moves.IlII.do__8(attack);
            final double arc = custom != null ? custom.for__2() : 0.75;

            // Start tick of the segment's slot, offset by the type's lead.
            final int appears = (slot < attack.pointCount()
                    ? attack.point(slot).fixedAt() : -attack.windup)
                    + AttackMath.MARK_LEAD_TICKS[kind];
            final int lands = timing.do_();
            // For example, lands 40, range 32 and warmup 20 give 40 + 20 + 20 = 80. The segment is
            // drawn while age is between -windup and 80 inclusive.
            final float lifetime = (float) lands + (float) (640.0 / Math.max(range, 0.1))
                    + warmup;
            // Skip segments outside their visible window.
            if (age < -attack.windup || age > lifetime) {
                continue;
            }

            final double yaw = custom != null ? custom.if__2() : getYaw(ctx, index);
            final Vec3 pos = getPosition(ctx, slot);
            // Airborne segments reach up to their own height plus a margin.
            double height = DEFAULT_RANGE;
            if (airborne) {
                // For example, a point at y 80 over ground at 64 gives 80 - 64 + 6 = 22, which
                // beats the default of 10.
                height = Math.max(DEFAULT_RANGE, ctx.getPoint(slot).y - pos.y + HEIGHT_MARGIN);
            }

            // Times are passed relative to the appear and landing ticks, with a per-segment value
            // from randomAt(11 + index) scaled by 64. A negative id stops the loop, so the
            // remaining segments are not added.
            final int id = this.builder
                    .add(pos, (float) height, age - appears, age - lands,
                    ctx.randomAt(11 + index) * 64f, 1f);
            if (id < 0) {
                break;
            }
            // Slot 2 carries the facing x and z, the range times 20, and the arc. For example,
            // range 8 is written as 160.
            this.builder.setRaw(id, 2, (float) -Math.sin(yaw), (float) Math.cos(yaw),
                    (float) (range * 20.0), (float) arc);

            final float elapsed = age - lands;
            // Set while any segment is before the end of its hold, which includes segments that
            // have not landed yet (negative elapsed).
            telegraphing |= elapsed < AttackMath.HOLD_TICKS[kind];
            forecastSeen |= elapsed >= 0;
            // For four ticks after landing, mark the segment at the height the camera looks at.
            if (elapsed >= 0 && elapsed < 4) {
                inZone = true;
                out.applyAt(clampHeight(pos, height), 1f);
            }
        }

        // Nothing is submitted when if_() reports zero or less.
        if (this.builder.if_() > 0) {
            // The first pass uses header weights (1, 0, 0) and the current telegraphing flag. The
            // second uses (0, 1, 0) with telegraphing forced false.
            this.builder.setHeader(1, kind, 1f, 0f, 0f);
            this.builder.do__8(out, constant8(),
                    type, inZone, telegraphing);
            // Second pass once any segment has landed.
            if (forecastSeen) {
                // The header is rewritten before the second do__8, so that pass draws the same
                // geometry with the second weight set.
                this.builder.setHeader(1, kind, 0.0f, 1.0f, 0.0f);
                this.builder.do__8(out, constant9(), type,
                        inZone, false);
            }
        }
    }

    /**
     * A Line shape supplies its own slot from do__11, clamped at zero. Other segments take theirs
     * from IlII.do__6. The slot may exceed pointCount, which callers handle.
     */
    private static int getSlot(final IlIl self, int index) {
        if (self.do__3(index) instanceof Line custom) {
            return Math.max(0, custom.do__11());
        }
        return cyou.rimuru.mrityu.boss.attack.moves.IlII.do__6(self.getAttack(), index);
    }

    /**
     * The base yaw comes from IlII.do__5 given the pose centre and the ground-snapped positions 0
     * and 1; the second is null when there are fewer than two points. A per-index offset from
     * IlII.do__7 is then added.
     */
    private static double getYaw(final IlIl self, int index) {
        final MoveDefinition attack = self.getAttack();
        final Vec3 viewDirection = self.getTransform().pose.centre();
        final Vec3 next = attack.pointCount() > 1 ? getPosition(self, 1) : null;
        return cyou.rimuru.mrityu.boss.attack.moves.IlII.do__5(viewDirection, getPosition(self, 0), next)
                + cyou.rimuru.mrityu.boss.attack.moves.IlII.do__7(attack, index);
    }

    /**
     * The point above {@code worldPos} where the camera's forward ray passes closest in the horizontal
     * plane, clamped between one block and {@code height} above {@code worldPos}.
     */
    private static Vec3 clampHeight(final Vec3 worldPos, final double height) {
        // With the look vector projected onto the horizontal, t = -(d·l)/|l|² gives the closest
        // approach. Example: camera (10,70,0) looking along -x and base (0,64,0) give t = 10 and y
        // = 70, inside [65, 64 + height] for height 10.
        final Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        final Vec3 plane = IIIlI.getCameraPos();
        final Vector3fc look = camera.forwardVector();
        final double alongX = plane.x - worldPos.x;
        final double alongZ = plane.z - worldPos.z;
        final double facingSq = look.x() * look.x() + look.z() * look.z();
        double floor = worldPos.y + UNIT;
        // A near-vertical look has almost no horizontal part, so the floor stays one unit above
        // the base.
        if (facingSq > 1.0e-6) {
            final double tHit = -(alongX * look.x() + alongZ * look.z()) / facingSq;
            // A non-positive t means the closest approach is at or behind the camera, so the
            // default floor is kept.
            if (tHit > 0.0) {
                floor = plane.y + look.y() * tHit;
            }
        }
        return new Vec3(worldPos.x, Mth.clamp(floor, worldPos.y + UNIT, worldPos.y + height),
                worldPos.z);
    }

    /** Draws this attack's icon. */
    @Override
    public void drawIcon(final IconCanvas icon, int color) {
        // The colour is set first so every stroke below uses it. All coordinates are fixed
        // constants.
        icon.setColor(color);
        // Two horizontal lines.
        icon.line(-0.95F, 0.38F, 0.95F, 0.38F, 0.06F);
        icon.line(-0.95F, 0.60F, 0.95F, 0.60F, 0.06F);
        // A dot between them.
        icon.fillDiamond(0.0F, 0.49F, 0.16F);
        // Four vertical strokes of different lengths.
        icon.line(-0.6F, 0.24F, -0.6F, -0.55F, 0.05F);
        icon.line(-0.2F, 0.24F, -0.2F, -0.90F, 0.05F);
        icon.line(0.25F, 0.24F, 0.25F, -0.7F, 0.05F);
        icon.line(0.65F, 0.24F, 0.65F, -0.40F, 0.05F);
    }

    @Override
    public int iconSize() {
        // Returns the same hold + linger + fade sum that addScreenEffects uses as warmup, taken
        // for the do_ row.
        final int k = AttackMath.TimingRow.do_.ordinal();
        return AttackMath.HOLD_TICKS[k] + AttackMath.LINGER_TICKS[k] + AttackMath.FADE_TICKS[k];
    }

    private static Vec3 getPosition(final IlIl self, int segmentIndex) {
        final MoveDefinition attack = self.getAttack();
        Vec3 p;
        // A fixed point is used as it is, except that its height is replaced by the ground below
        // it.
        if (self.isPointFixed(segmentIndex)) {
            p = self.getPoint(segmentIndex);
        } else {
            p = self.getEntityPosition();
            final Entity looking = self.getEntity();
            if (looking != null && segmentIndex < attack.pointCount()) {
                // Lead the entity by its horizontal motion over the segment's delay, capped in length.
                int latencyTicks = Math.round(attack.point(segmentIndex).lead() * 20.0F);
                if (latencyTicks != 0) {
                    // The per-tick horizontal motion is the current position minus the
                    // previous-tick position (xo, zo), so vertical motion is ignored. For example,
                    // 0.3 per tick over 5 ticks gives 1.5.
                    Vec3 movement = new Vec3(looking.getX() - looking.xo, 0.0, looking.getZ() - looking.zo)
                            .scale(latencyTicks);
                    double cap = attack.point(segmentIndex).maxLead();
                    if (movement.length() > cap) {
                        // Keeps the direction and trims the length to the cap.
                        movement = movement.normalize().scale(cap);
                    }

                    p = p.add(movement);
                }
            }
        }

        // Every position is snapped onto the ground below it.
        return new Vec3(p.x, groundHeight(p), p.z);
    }

    private static double groundHeight(final Vec3 around) {
        // A flat world always reports ground at 65 without reading the level.
        if (AttackRuntime.isFlatWorld()) {
            return 65.0;
        }
        final ClientLevel level = Minecraft.getInstance().level;
        final int x = Mth.floor(around.x);
        final int z = Mth.floor(around.z);
        // With no level or an unloaded chunk (x >> 4 is the chunk coordinate), the input height is
        // kept.
        if (level == null || !level.hasChunk(x >> 4, z >> 4)) {
            return around.y;
        }
        final int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A heightmap at or below the level's minimum means the column has no motion-blocking
        // block.
        if (top <= level.getMinY()) {
            return around.y;
        }
        // The point is at or above the surface. For example, y 64.3 with top 64 gives 64.3 + 0.5 ≥
        // 64, so the surface at 64 is used.
        if (top <= around.y + 0.5) {
            return surfaceHeight(level, x, top, z);
        }
        // The heightmap is above this point (a roof): scan up to eight blocks down for a solid block.
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, Mth.floor(around.y + 0.2), z);
        // The cursor starts at floor(y + 0.2) and is decremented before each check, so the eight
        // blocks below are tested in turn. The first one with a collision shape gives the surface.
        // If none is found, the input height is kept.
        for (int i = 0; i < 8; i++) {
            cursor.setY(cursor.getY() - 1);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                return surfaceHeight(level, x, cursor.getY() + 1, z);
            }
        }
        return around.y;
    }

    /**
     * The top of the block below {@code top} by its shape, or the top of a snow layer lying at
     * {@code top}.
     */
    private static double surfaceHeight(final ClientLevel level, int x, int top, int z) {
        final BlockPos supportPos = new BlockPos(x, top - 1, z);
        final VoxelShape shape = level.getBlockState(supportPos).getShape(level, supportPos);
        // For example, a bottom slab at y 63 has a shape top of 0.5, giving 63.5. An empty shape
        // gives top itself.
        double height = shape.isEmpty() ? top : top - 1 + shape.max(Direction.Axis.Y);

        final BlockPos atPos = new BlockPos(x, top, z);
        final BlockState at = level.getBlockState(atPos);
        if (at.is(Blocks.SNOW)) {
            // A snow layer at top raises the result to top plus the layer's shape height,
            // overriding the support block.
            height = top + at.getShape(level, atPos).max(Direction.Axis.Y);
        }
        return height;
    }

    /**
     * Decodes a constant: XORs it with a linear congruential stream seeded from the caller class and the
     * constant's name.
     */
    private static Object Uax(final MethodHandles.Lookup lookup, final String name, final Class<?> type,
            final String encoded) {
        // Because + binds tighter than ^, the seed is (classHash * 31 + nameHash) XOR the
        // constant.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xd3777986;
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            // The compound XOR narrows back to char, so only the low 16 bits of the shifted state
            // apply.
            chars[index] ^= seed >>> 16;
        }
        // A long takes the first four decoded chars, high to low, and an int takes the first two.
        // Shorter input throws ArrayIndexOutOfBoundsException.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Lazily linked constants, one cell each; a linkage failure is kept in its cell and rethrown on every
     * later use.
     */
    private static final class Linkage {
        /**
         * There are eleven cells: cell 0 for constant0, cell 1 for the bootstrap handle, and cells
         * 2 to 10 for constant1 to constant9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // Only the first stored result wins. Reading the cell back makes racing threads return
            // the same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown as the same instance on every call, so resolution is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise a
                // BootstrapMethodError is thrown, and it passes straight through the Error catch.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in arguments[2] checks it
                // against that type. A mismatch throws and is wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Maps a reflective lookup failure to the matching linkage error. */
        static LinkageError failure(final java.lang.ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching the exception's kind,
            // and the original cause is attached.
            if (e.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError link = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                link = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(e.getMessage());
            }
            link.initCause(e.getCause() == null ? e : e.getCause());
            return link;
        }

        /** Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased, so any throwable, checked or not, propagates unchanged. The
            // return type lets callers write throw pass(t).
            throw (T) t;
        }
    }

    /**
     * The first call resolves the value through the bootstrap handle and stores it in cell 0.
     * Later calls return the stored value or rethrow the stored LinkageError, including a
     * BootstrapMethodError, without retrying.
     */
    private static String constant0() {
        final Linkage linked = Linkage.cells.get(0);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(0, null, failed).get();
        }
    }

    /**
     * Finds a static method on this class with bootstrapType's signature and caches the handle in
     * cell 1. Reflective failures are converted by Linkage.failure, and any LinkageError is cached
     * so every constant accessor fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linked = Linkage.cells.get(1);
        if (linked != null) {
            return (MethodHandle) linked.get();
        }
        try {
            return (MethodHandle) Linkage
                    .keep(1, MethodHandles.lookup().findStatic(lllI.class,
                            "", bootstrapType()), null).get();
        } catch (ReflectiveOperationException e) {
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get();
        } catch (LinkageError failed) {
            return (MethodHandle) Linkage.keep(1, null, failed).get();
        }
    }

    /**
     * The signature (Lookup, String, Class, String) returning Object matches Uax's parameters and
     * passes the Lookup-first check in Linkage.constant.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] params = {MethodHandles.Lookup.class, String.class, Class.class,
                String.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Marker name for the pre-windup marker in addPreview, resolved once and cached in cell 2.
     */
    private static String constant1() {
        final Linkage linked = Linkage.cells.get(2);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(2, null, failed).get();
        }
    }

    /**
     * Marker name for each segment's start-tick marker, cached in cell 3.
     */
    private static String constant2() {
        final Linkage linked = Linkage.cells.get(3);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(3, null, failed).get();
        }
    }

    /**
     * Marker name for each segment's hit-tick marker, cached in cell 4.
     */
    private static String constant3() {
        final Linkage linked = Linkage.cells.get(4);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(4, null, failed).get();
        }
    }

    /**
     * Marker name for the delayed, distance-weighted marker on the facing line, cached in cell 5.
     */
    private static String constant4() {
        final Linkage linked = Linkage.cells.get(5);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(5, null, failed).get();
        }
    }

    /**
     * Marker name for the nearest projected ground points at each lane start, cached in cell 6.
     */
    private static String constant5() {
        final Linkage linked = Linkage.cells.get(6);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(6, null, failed).get();
        }
    }

    /**
     * Marker name for the nearest segment positions after the lead, cached in cell 7.
     */
    private static String constant6() {
        final Linkage linked = Linkage.cells.get(7);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(7, null, failed).get();
        }
    }

    /**
     * Name passed to startLoop once per preview, cached in cell 8.
     */
    private static String constant7() {
        final Linkage linked = Linkage.cells.get(8);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(8, null, failed).get();
        }
    }

    /**
     * Name for the first footprint pass in addScreenEffects, cached in cell 9.
     */
    private static String constant8() {
        final Linkage linked = Linkage.cells.get(9);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(9, null, failed).get();
        }
    }

    /**
     * Name for the second footprint pass, used only after a segment has landed, cached in cell 10.
     */
    private static String constant9() {
        final Linkage linked = Linkage.cells.get(10);
        if (linked != null) {
            return (String) linked.get();
        }
        try {
            return (String) Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "",
                    String.class, ""), null).get();
        } catch (LinkageError failed) {
            return (String) Linkage.keep(10, null, failed).get();
        }
    }
}
