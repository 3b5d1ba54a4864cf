/*
 * Runs one timed boss attack on the server and keeps every attached client in step with it. The
 * constructor fixes the attack frame, resolves slots that are known from the start and writes the
 * start layout into extraInts. Each runTick then resolves the remaining slots, picks the variant
 * once, builds the group shapes and, after windup, fires effects and carves before running the due
 * hit steps of each group. Every change goes out through broadcast as a numbered event kind. Hit
 * sets are kept twice: per instance in hitSets, and per style, which several instances can share
 * when a style is handed in.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.I1IlI;
import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.net.RimuNet;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side state of one running boss attack. Its events are sent to the players within its send range.
 */
final class IIlI extends TimedBossEvent {

    /** Distance under which a player counts as caught by a striking step. */
    static final double do__12 = 2.50D;
    /** Send range used while the instance runs with a style that was handed in. */
    static final double if__4 = 32.0D * 6.0D;
    /**
     * Read once at class load through the Linkage cache slot 0; if that resolution failed, the
     * stored error is thrown here as well.
     */
    static final int do__13 = constant0();
    /**
     * Used as the distance ahead of the centre for a slot that finds no target, and as the largest
     * gap between a player's older and current position that still counts as carrying.
     */
    private static final double NEAR_RANGE = 12.0D;
    /**
     * A step marks the tick effect only when the tracked entity is a player or some player is
     * within this distance of the centre.
     */
    private static final double WAKE_RANGE = 48.0D;
    /**
     * Static and shared by all instances; pre-incremented in the constructor, so the first
     * instance gets id 1.
     */
    private static int instanceCounter;
    /**
     * Counts the instances built with a handed-in style; only incremented in the shown code.
     */
    private static int attachedCount;
    /**
     * Ticks since the windup ended, negative during windup; with windup 10 and ticksRun 4 it
     * returns -6.
     */
    int if__5() { return ticksRun - do__14.windup; }
    /** The resolved position of a slot, or null while that slot is not ready yet. */
    Vec3 do__21(int slot) {
        // Out-of-range slots return null instead of throwing, the same as slots not yet resolved.
        return slot >= 0 && slot < slotPositions.length && slotReady[slot] ? slotPositions[slot] : null;
    }
    /** Broadcasts event 2 for the given slot at the attack's centre. */
    void if__6(int slot) {
        broadcast(2, slot, do__15.centre(), new int[0], new int[0]);
    }

    final cyou.rimuru.mrityu.boss.attack.MoveDefinition do__14;
    final cyou.rimuru.mrityu.boss.attack.AttackFrame do__15;
    /**
     * Per-instance id from instanceCounter; it is the second value in extraInts and goes into
     * every message sent by broadcast.
     */
    final int if__5;
    /**
     * Kept so trackedEntity can look the entity up again on each call instead of holding a
     * reference to it.
     */
    private final UUID entityUuid;
    private final int entityId;
    /** This instance's style -- the one handed in, or a new default. */
    private final IIII style;
    /** Whether a style was handed in rather than created for this instance. */
    private final boolean attached;
    private final Vec3 startPosition;
    /** {@code [slot]} resolved position of the slot. */
    private final Vec3[] slotPositions;
    /** {@code [slot]} whether the slot's position has been resolved. */
    private final boolean[] slotReady;
    private final cyou.rimuru.mrityu.Il1lI.GroundKind[] slotKinds;
    /** {@code [group]} ids of the entities hit by that group. */
    private final List<Set<Integer>> hitSets = new ArrayList<>();
    /** {@code [group]} whether the group's final step has already run its strike. */
    private final boolean[] struck;
    /** {@code [group]} last step already run; -1 before the first one. */
    private final int[] lastStep;
    /** {@code [group]} shape built once for that group. */
    private final cyou.rimuru.mrityu.boss.attack.Shape[] shapes;
    private final boolean[] actionsFired;
    private final boolean[] carvesFired;
    /**
     * Seeded with the instance seed and passed to every StepContext, so effects, shapes and
     * scheduling draw from one sequence.
     */
    private final Random random;
    private final long seed;
    /**
     * False until decide runs; it selects which band of groups, effects and carves is used.
     */
    private boolean variant;
    private boolean decided;

    /**
     * One map passed to every StepContext this instance builds, so shape and effect factories can
     * keep state between calls.
     */
    private final Map<String, Object> shared = new HashMap<>();

    IIlI(II1l platform, cyou.rimuru.mrityu.boss.attack.MoveDefinition attack, net.minecraft.world.entity.LivingEntity entity, long seed, IIII style, int id) {
        // The superclass gets the boss position and the entity position plus the seed; the kind is
        // always goto_.
        super(BossEventKind.goto_, platform, platform.position(), entity.position(), seed);
        this.do__14 = attack;
        this.if__5 = ++instanceCounter;
        this.entityUuid = entity.getUUID();
        this.entityId = entity.getId();
        this.random = new Random(seed);
        this.seed = seed;
        this.attached = style != null;
        this.style = (style != null) ? style : new IIII(this);
        // Ids below 1 are raised to 1, so 0 or -5 both become 1; this also overwrites the id of a
        // handed-in style.
        this.style.do__3 = Math.max(1, id);
        // Snapshot the entity's position so the send range stays where the attack started.
        this.startPosition = entity.position();
        // Counted before anything below can throw, so a failing constructor still raises
        // attachedCount.
        if (attached) attachedCount++;
        // The platform level must be a ServerLevel; any other level makes this cast throw.
        ServerLevel level = (ServerLevel) platform.getLevel();
        // The centre is the boss position snapped to 1/8 block, the yaw points from the boss
        // toward the entity, and the scale is 1.
        this.do__15 = new cyou.rimuru.mrityu.boss.attack.AttackFrame(
                do__20(platform.position()),
                cyou.rimuru.mrityu.boss.attack.AttackFrame.yawToward(platform.position(), entity.position()),
                1.0D,
                groundHeight(level, platform.getX(), platform.getZ()),
                // Ground height one block above the column top, or NaN where the chunk is not loaded.
                (x, z) -> level.hasChunk(x >> 4, z >> 4)
                        ? cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(level, x, z) + 1.0D
                        : Double.NaN);
        this.slotPositions = new Vec3[do__14.pointCount()];
        this.slotReady = new boolean[do__14.pointCount()];
        this.slotKinds = new cyou.rimuru.mrityu.Il1lI.GroundKind[do__14.pointCount()];
        // Sized for the larger of the two variants, so these arrays fit whichever variant decide
        // picks later.
        int groupCount = Math.max(do__14.groupCount(false), do__14.groupCount(true));
        this.struck = new boolean[groupCount];
        this.lastStep = new int[groupCount];
        // -1 means no step has run yet, so runGroups starts at step 0.
        Arrays.fill(this.lastStep, -1);
        this.shapes = new cyou.rimuru.mrityu.boss.attack.Shape[groupCount];
        this.actionsFired = new boolean[do__14.effectCount()];
        this.carvesFired = new boolean[do__14.carveCount()];
        // One hit set per group index, matching struck, lastStep and shapes.
        for (int i = 0; i < groupCount; i++) hitSets.add(new HashSet<>());

        // Slots that are fixed from the start are resolved right away.
        for (int i = 0; i < this.slotPositions.length; i++) {
            cyou.rimuru.mrityu.boss.attack.TargetPoint group = do__14.point(i);
            // A slot is resolved now if its source is int_ or its fixed time lies at or before the
            // start of the windup; with windup 10, fixedAt -10 resolves here and -9 waits for
            // runTick.
            if (group.source() != cyou.rimuru.mrityu.boss.attack.TargetPoint.Source.int_ && group.fixedAt() > -do__14.windup) continue;
            // Snapped to 1/8 block like the centre; runTick does not snap the slots it resolves
            // later.
            this.slotPositions[i] = do__20(resolveSlot(group));
            this.slotReady[i] = true;
            // serverLevel is read here, so it must already be set by the superclass constructor.
            this.slotKinds[i] = cyou.rimuru.mrityu.Il1lI.GroundSample.at(serverLevel, slotPositions[i]).kind();
        }

        // extraInts holds in order: move id, instance id, yaw bits, centre, entity id, slot count,
        // then a ready flag and position per slot, ground, attached flag, style owner id, style id
        // and phase number; readers depend on this order.
        extraInts.add(do__14.id); extraInts.add(if__5);
        // The yaw is stored as raw float bits so the exact float value goes out as an int.
        extraInts.add(Float.floatToIntBits(do__15.yaw())); addPosition(do__15.centre());
        extraInts.add(entity.getId());
        extraInts.add(this.slotPositions.length);
        // An unresolved slot sends flag 0 with the centre as its position, so each slot always
        // takes the same number of values.
        for (int i = 0; i < this.slotPositions.length; i++) { extraInts.add(slotReady[i] ? 1 : 0); addPosition(slotReady[i] ? slotPositions[i] : do__15.centre()); }
        // Ground height in eighths of a block; 64.3 becomes round(514.4) = 514.
        extraInts.add((int) Math.round(do__15.ground() * 8.0D));
        // style.do_.if__5 is the id of the instance that created the style, which is another
        // instance's id when the style was handed in.
        extraInts.add(attached ? 1 : 0); extraInts.add(style.do_.if__5); extraInts.add(style.do__3); extraInts.add(do__14.phaseNumber);
    }

    IIII do__19() { return style; }

    /**
     * A handed-in style keeps events anchored at the entity's start position; otherwise the
     * superclass decides.
     */
    @Override public Vec3 eventPosition() { return attached ? startPosition : super.eventPosition(); }

    /**
     * Attached instances send to 192 blocks; others use the superclass range.
     */
    @Override public double sendRange() { return attached ? if__4 : super.sendRange(); }

    /**
     * The attack ends once the ticks after windup exceed the duration; with windup 10 and duration
     * 40 that is at ticksRun 51.
     */
    @Override protected boolean hasRunCourse() {
        return ticksRun - do__14.windup > do__14.duration();
    }

    /** Snaps a position to the nearest 1/8 block. */
    static Vec3 do__20(Vec3 position) {
        // Each axis is rounded to the nearest eighth: 1.30 gives round(10.4) = 10, then 10 / 8 =
        // 1.25.
        return new Vec3(
                Math.round(position.x * 8.0D) / 8.0D,
                Math.round(position.y * 8.0D) / 8.0D,
                Math.round(position.z * 8.0D) / 8.0D);
    }

    @Override protected void onDropped() {
        // Only instances that created their own style hand themselves to III1, matching the
        // III1.tick call in runTick.
        if (!attached) III1.release(this);
    }

    /**
     * This instance marks the tick effect itself, through markTickEffect in runGroups.
     */
    @Override protected boolean marksEffectsItself() { return true; }

    @Override
    protected void runTick(int tick) {
        // Attack phases count from the animation start.
        int t = tick - do__14.windup;
        // III1 is ticked with the attack-relative tick, negative during windup, and only for
        // instances with their own style.
        if (!attached) III1.tick(this, t);

        for (int i = 0; i < slotPositions.length; i++) {
            // Skips slots that are already resolved or whose fixed time has not come yet.
            if (slotReady[i] || t < do__14.point(i).fixedAt()) continue;
            // The variant is picked before the first targeted slot resolves, because the ground
            // snap below depends on it.
            if (!decided && do__14.point(i).source() != cyou.rimuru.mrityu.boss.attack.TargetPoint.Source.int_) decide();
            this.slotPositions[i] = resolveSlot(do__14.point(i));
            // Snap the slot's base onto the ground, keeping its authored height above it.
            if (!variant && do__14.point(i).source() != cyou.rimuru.mrityu.boss.attack.TargetPoint.Source.int_) {
                double above=do__14.point(i).offset().y*do__15.scale();
                this.slotPositions[i]=snapToGround(slotPositions[i].subtract(0D,above,0D)).add(0D,above,0D);
            }
            slotReady[i] = true;
            this.slotKinds[i] = cyou.rimuru.mrityu.Il1lI.GroundSample.at(serverLevel, slotPositions[i]).kind();
            // Event 0 sends the new position, then event 4 sends the sampled ground kind for the
            // same slot.
            broadcast(0, i, slotPositions[i], new int[0], new int[0]);
            broadcast(4, i, slotPositions[i], new int[] { slotKinds[i].ordinal() }, new int[0]);
        }

        // The variant is fixed at the latest when windup ends, or earlier once every slot is
        // resolved.
        if (!decided && (t >= 0 || allSlotsReady())) decide();
        // Shapes built by a factory are made as soon as their build time passes, during windup
        // too, so their events go out before any step runs.
        if (decided && allSlotsReady()) {
            for (int g = 0; g < do__14.groupCount(variant); g++) {
                cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup timed = do__14.group(variant, g);
                if (timed.do__5() != null && t >= timed.int_()) shape(g, timed);
            }
        }
        // Effects, carves and hit steps never run during windup.
        if (t < 0) return;

        for (int index = 0; index < do__14.effectCount(); index++) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.TimedEffect action = do__14.effect(index);
            if (actionsFired[index] || t < action.do_()) continue;
            actionsFired[index] = true;
            // An effect runs only if its band matches the variant or the move has a single band;
            // either way it is marked fired above.
            if (action.do__2() == variant || !do__14.hasSecondBand()) runAction(action);
        }
        for (int index = 0; index < do__14.carveCount(); index++) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.TimedCarve bulk = do__14.carve(index);
            if (carvesFired[index] || t < bulk.do_()) continue;
            carvesFired[index] = true;
            // Carves change the level only for instances with their own style, in the chosen band,
            // and never in the sanctum dimension.
            if (!attached && (bulk.do__2() == variant || !do__14.hasSecondBand()) && serverLevel.dimension() != SanctumDimension.KEY)
                bulk.do__3().carve(context());
        }
        runGroups(t);
    }

    /** Runs every step of each group that is due, resuming after the last step already run. */
    private void runGroups(int t) {
        // Only groups of the chosen variant are run; the arrays may be longer when the other
        // variant has more groups.
        int slots = do__14.groupCount(variant);
        for (int slot = 0; slot < slots; slot++) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup group = do__14.group(variant, slot);
            if (t < group.do_()) continue;
            cyou.rimuru.mrityu.boss.attack.Shape cloud = shape(slot, group);
            if (cloud == null) continue;

            // The step count comes from the group when it is positive, otherwise from the shape
            // itself.
            int delivered = group.if_() > 0 ? group.if_() : cloud.do__4(do__15, slotPositions);
            if (lastStep[slot] >= delivered) continue;
            // With group start 20, t 23 and 10 steps, due is 3 and steps 0 through 3 run; step 0
            // runs on the start tick itself.
            int due = Math.min(t - group.do_(), delivered);
            // The tick effect is marked once, on the first tick that has a new step, and only when
            // a player can see it.
            if (due > lastStep[slot] && !hasTickEffect()
                    && (trackedEntity() instanceof Player || !playersNear(serverLevel, do__15.centre(), WAKE_RANGE).isEmpty())) markTickEffect();
            // Steps are passed as float positions along the shape; the step equal to or past the
            // count is the strike step.
            for (int w = lastStep[slot] + 1; w <= due; w++) step(slot, group, cloud, w, w >= delivered);
            lastStep[slot] = due;
        }
    }
    /** True once every slot has been resolved. */
    private boolean allSlotsReady() { for (boolean element : slotReady) if (!element) return false; return true; }

    /** Picks the attack's variant once and broadcasts the choice. */
    private void decide() {
        // Set first, so decide runs once even though it is called from two places in runTick.
        decided = true;
        LivingEntity entity = trackedEntity();
        // The second variant needs a second band, a tracked entity that is still valid, and that
        // entity being airborne.
        variant = do__14.hasSecondBand() && entity != null && BossBrain.isAirborne(entity);
        broadcast(3, variant ? 1 : 0, do__15.centre(), new int[0], new int[0]);
    }

    /**
     * A new context is built on each call, but it carries the same random, seed and shared map
     * every time.
     */
    private cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext context() {
        return new cyou.rimuru.mrityu.boss.attack.MoveDefinition.StepContext(serverLevel, do__15, slotPositions, variant, slotKinds, random, seed,
                shared);
    }

    private cyou.rimuru.mrityu.boss.attack.Shape shape(int cell, cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup group) {
        // Groups without a factory use their fixed shape, which is not cached or broadcast here.
        if (group.do__5() == null) return group.do__2();
        if (shapes[cell] == null) {
            // The result is cached only when it is not null; a null shape is built again on the
            // next call.
            shapes[cell] = group.do__5().make(context());
            // For a ring, the ground kind under each square is sampled and sent with the squares
            // and heights in event 5.
            if (shapes[cell] instanceof cyou.rimuru.mrityu.boss.attack.Shape.IIll ring) {
                cyou.rimuru.mrityu.Il1lI.GroundKind[] sizes = new cyou.rimuru.mrityu.Il1lI.GroundKind[ring.do__9().size()];
                for (int i = 0; i < sizes.length; i++) {
                    cyou.rimuru.mrityu.Il1lI.Grid.Cell point = ring.do__9().get(i);
                    sizes[i] = cyou.rimuru.mrityu.Il1lI.GroundSample.ofSquare(serverLevel, point.getX(), point.getZ(), point.for_()).kind();
                }
                // The slot is sent as -1 - cell, so cell 0 goes out as -1 and ring events stay
                // negative.
                broadcast(5, -1 - cell, ring.do__3(do__15, slotPositions, 0F),
                        cyou.rimuru.mrityu.Il1lI.SquarePacker.pack(ring.do__9(), ring.do__10(), sizes), new int[0]);
            } else if (shapes[cell] != null) {
                // Other shapes go out as event 7 only when RecordCodec can encode them; otherwise
                // nothing is sent.
                int[] indices = cyou.rimuru.mrityu.boss.attack.RecordCodec.do_(shapes[cell]);
                if (indices != null) broadcast(7, cell, shapes[cell].do__3(do__15, slotPositions, 0F), indices, new int[0]);
            }
        }
        return shapes[cell];
    }

    /** Builds an action's effect, broadcasts it and applies it to the level. */
    private void runAction(cyou.rimuru.mrityu.boss.attack.MoveDefinition.TimedEffect active) {
        cyou.rimuru.mrityu.Il1lI.TerrainEdit service = active.do__3().make(context());
        // An effect whose factory returns null is skipped without a broadcast.
        if (service == null) return;
        // The event is anchored at slot 0 when it exists and is resolved, otherwise at the centre.
        Vec3 origin = slotPositions.length > 0 && slotPositions[0] != null ? slotPositions[0] : do__15.centre();
        broadcast(5, service.kind(), origin, cyou.rimuru.mrityu.Il1lI.SquarePacker.packFromLevel(serverLevel, service.do_()), cyou.rimuru.mrityu.Il1lI.SquarePacker.editValues(service));
        // The edit is scheduled with delay 0 and a seed drawn from the instance random, so it
        // advances the shared sequence.
        cyou.rimuru.mrityu.Il1lI.IIll.schedule(serverLevel, service, random.nextLong(), 0);
    }

    /** The ring point nearest to {@code origin} horizontally, one block above its height; {@code fallback} if the ring is empty. */
    private static Vec3 nearestPoint(cyou.rimuru.mrityu.boss.attack.Shape.IIll ring, Vec3 origin, Vec3 fallback) {
        // Distance is horizontal only; ties keep the earlier point because the test is a strict
        // less-than.
        Vec3 nearest = fallback; double best=Double.MAX_VALUE;
        for (int i = 0; i < ring.do__9().size(); i++) { cyou.rimuru.mrityu.Il1lI.Grid.Cell point = ring.do__9().get(i);
            double d=Math.hypot(origin.x-point.centerX(),origin.z-point.centerZ());
            if (d<best) { best=d; nearest=new Vec3(point.centerX(),ring.do__10()[i]+1D,point.centerZ()); }
        }
        return nearest;
    }

    /** Moves a position onto the ground of its column when that ground is within 6 blocks. */
    private Vec3 snapToGround(Vec3 origin) {
        int block = Mth.floor(origin.x), column = Mth.floor(origin.z);
        // Unloaded columns are left untouched.
        if (!serverLevel.hasChunk(block >> 4, column >> 4)) return origin;
        int floor = cyou.rimuru.mrityu.Il1lI.IIll.surfaceY(serverLevel, block, column) + 1;
        // With y 70.5 and floor 66 the gap is 4.5, so y becomes 66; with floor 60 the gap is 10.5
        // and the position is kept.
        return java.lang.Math.abs(origin.y - floor) <= 6.0D ? new Vec3(origin.x, floor, origin.z) : origin;
    }

    /** The entity this attack was started for, if it is still present and valid. */
    private LivingEntity trackedEntity() {
        // Null when the entity has left the level or is no longer a valid target.
        LivingEntity entity = LivingEntities.findById(serverLevel, entityUuid);
        return entity != null && LivingEntities.isValidTarget(entity) ? entity : null;
    }

    /** The world position a slot resolves to. */
    private Vec3 resolveSlot(cyou.rimuru.mrityu.boss.attack.TargetPoint endpoint) {
        // The offset is scaled and rotated into world space; only the new_ and default cases add
        // it.
        Vec3 localOffset = do__15.directionToWorld(endpoint.offset().scale(do__15.scale()));
        switch (endpoint.source()) {
            // Fixed slots go through the frame's own toWorld with the raw offset.
            case int_: return do__15.toWorld(endpoint.offset());
            case new_: {
                // Anchored to the live boss, or to the centre when the boss is gone.
                II1l active = liveBoss();
                Vec3 anchor = active != null ? active.position() : do__15.centre();
                return anchor.add(localOffset);
            }
            default: {
                // Source do_ follows the tracked entity; for_ takes the last nearby candidate and
                // any other source the first.
                LivingEntity spawnTarget = endpoint.source() == cyou.rimuru.mrityu.boss.attack.TargetPoint.Source.do_
                        ? trackedEntity() : pickTarget(endpoint.source() == cyou.rimuru.mrityu.boss.attack.TargetPoint.Source.for_);
                if (spawnTarget != null && !TargetFilter.isTargetable(spawnTarget)) spawnTarget = null;
                // A missing or untargetable target falls back to the first targetable candidate.
                if (spawnTarget == null) spawnTarget = pickTarget(false);
                // With no candidate at all, the slot lands 12 blocks ahead of the centre along the
                // frame's forward direction.
                if (spawnTarget == null) return do__15.centre()
                        .add(do__15.forward().scale(NEAR_RANGE)).add(localOffset);
                // Lead is in seconds at 20 ticks each, so 0.5 becomes 10 ticks; a lead that rounds
                // to 0 uses the current position.
                int delayTicks = Math.round(endpoint.lead() * 20F);
                Vec3 anchor = delayTicks != 0 ? predictPosition(spawnTarget, delayTicks, endpoint.maxLead())
                        : spawnTarget.position();
                return anchor.add(localOffset);
            }
        }
    }

    /** The first or last valid entity of the candidate list near the attack's centre. */
    private LivingEntity pickTarget(boolean last) {
        // The returned list is filtered in place, so findNearbyXZ must return a modifiable list.
        List<LivingEntity> players = LivingEntities.findNearbyXZ(serverLevel, do__15.centre()); players.removeIf(player -> !TargetFilter.isTargetable(player));
        if (players.isEmpty()) return null;
        return last ? players.get(players.size() - 1) : players.get(0);
    }

    /** Runs step {@code w} of the group in {@code cell}: hits the entities inside the shape and, on the final step, strikes. */
    private void step(int cell, cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup owner, cyou.rimuru.mrityu.boss.attack.Shape cloud, float w, boolean strike) {
        // When the boss is gone, entities are still recorded as hit but no damage is dealt and
        // strikes report no catches.
        II1l platform = liveBoss();
        // persistent is this instance's record for the group; newer is the style's set for this
        // variant and group, shared by every instance using that style.
        Vec3 origin = cloud.do__3(do__15, slotPositions, w); Set<Integer> persistent = hitSets.get(cell); Set<Integer> newer=style.do_(variant,cell);
        // Candidates come from a box query; the precise inside test follows per entity.
        boolean shapeFlag=do__14.area; List<LivingEntity> candidates = LivingEntities.findInBox(serverLevel, cloud.do__8(do__15, slotPositions, w, shapeFlag));
        for (LivingEntity living : candidates) {
            int entityId = living.getId();
            // An entity already in the style's set is skipped, so it is hit at most once per group
            // and variant for that style.
            if (newer.contains(entityId)) continue;
            // One failing entity must not stop the rest of the step.
            try {
                float height=living.getBbHeight();
                if (cloud.do__6(living.position(), height, do__15, slotPositions, w, shapeFlag)) {
                    persistent.add(entityId); newer.add(entityId);
                    // Damage and knockback need a live boss and a positive damage value on the
                    // group.
                    if (platform != null && owner.do__3() > 0F) {
                        // On a ring, knockback pushes from the nearest ring point; on other shapes
                        // from the step origin.
                        Vec3 carry = cloud instanceof cyou.rimuru.mrityu.boss.attack.Shape.IIll ring
                                ? nearestPoint(ring, living.position(), origin) : origin;
                        // Only moves of kind int_ pass collide as true.
                        boolean collide = do__14.kind == cyou.rimuru.mrityu.boss.attack.MoveDefinition.MoveKind.int_;
                        // For the move whose name equals constant1 the hit runs inside
                        // l1ll.runSilently with the last flag true.
                        if (constant1().equals(do__14.name))
                            l1ll.runSilently(() -> BossDamageHelper.hitKnockback(serverLevel, living, platform, owner.do__3(), carry, owner.do__4(), collide, true));
                        else BossDamageHelper.hitKnockback(serverLevel, living, platform, owner.do__3(), carry, owner.do__4(), collide, false);
                    }
                    // The group's flag bits are applied with the current game time; bit 4 on a
                    // server player also sets state 160.
                    if (owner.for_() != 0) { IIll.applyFlags(living, owner.for_(), serverLevel.getGameTime());
                        if ((owner.for_()&4)!=0&&living instanceof ServerPlayer sp) III1l.setState(sp, 160); }
                }
            } catch (RuntimeException error) { MrityuDemo.LOGGER.warn(constant2(), error); }
        }

        // The strike runs once per group, even if later ticks reach the final step again.
        if (strike && !struck[cell]) {
            struck[cell] = true;
            IntArrayList captured = new IntArrayList();
            List<Player> responders = new ArrayList<>();
            // With everyone set, all players in this step's box are tested; otherwise only the
            // tracked entity, if it is a player.
            if (do__14.everyone) {
                for (LivingEntity living : candidates)
                    if (living instanceof Player player) responders.add(player);
            } else if (trackedEntity() instanceof Player bound) responders.add(bound);
            for (Player player : responders) {
                // Players already hit in this style's set are not counted as caught.
                if (newer.contains(player.getId())) continue;
                double d = cloud.do_(player.position(), player.getBbHeight(), do__15, slotPositions, w, shapeFlag);
                // A player closer than 2.5 to the shape counts as caught.
                if (d < do__12) {
                    captured.add(player.getId());
                    if (platform != null) {
                        PositionHistory.Snapshot carry = player instanceof ServerPlayer serverPlayer ? PositionHistory.getSnapshot(serverPlayer, 5) : null;
                        // Carrying holds when the player's position from 5 snapshots back was
                        // inside the shape and is within 12 blocks of the current one.
                        boolean carrying = carry != null && cloud.do__6(carry.position(), player.getBbHeight(), do__15, slotPositions, w, shapeFlag) && carry.position().distanceTo(player.position()) <= NEAR_RANGE;
                        platform.getHelper().hitBook().onStrikeCaught(player, origin, serverLevel.getGameTime(), BossEventKind.goto_, d, carrying, this);
                    }
                }
            }
            // Event 1 sends every id this instance hit in the group and the ids caught by the
            // strike.
            broadcast(1, cell, origin, persistent.stream().mapToInt(Integer::intValue).toArray(), captured.toIntArray());
        }
    }

    /** Broadcast an event to the players within this instance's send range. */
    private void broadcast(int kind, int slot, Vec3 anchor, int[] indices, int[] captured) {
        II1l platform = liveBoss();
        // The boss's entity id goes out, or -1 once the boss is gone.
        int facing = platform != null ? platform.getId() : -1;
        I1IlI msg = new I1IlI(facing, if__5, kind, slot, anchor.x, anchor.y, anchor.z, indices, captured);
        Vec3 focus = eventPosition();
        double r = sendRange();
        // The comparison is squared; with range 192 a player qualifies within a squared distance
        // of 36864.
        for (ServerPlayer player : (List<ServerPlayer>) (List) serverLevel.players())
            if (player.position().distanceToSqr(focus) <= r * r) RimuNet.send(player, msg);
    }

    /**
     * Builds a key from the lookup class name, the given name and a fixed number, steps it as a
     * linear congruential generator per character and XORs its upper bits into that character; the
     * chars then form a long from four, an int from two, or an interned string.
     */
    private static Object Fez(MethodHandles.Lookup lookup, String name, Class type, String data) {
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6132099e;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * The first call stores either the value or the LinkageError in slot 0; every later call
     * returns that value or throws that same error.
     */
    private static int constant0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(handle0(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 1 holds the handle for a static method of IIlI with the type0 signature; reflective
     * failures are turned into a LinkageError by failure.
     */
    private static MethodHandle handle0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIlI.class, "", type0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, String) returning Object, the same signature as Fez.
     */
    private static MethodType type0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as constant0, cached in slot 2 and typed as a String.
     */
    private static String constant1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Same pattern again, cached in slot 3; it supplies the warning message used in step.
     */
    private static String constant2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(handle0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A style holds hit sets keyed by variant and group, plus an id; it is shared by every
     * instance it is handed to.
     */
    static final class IIII {

        /**
         * The instance that created this style; its id is sent in extraInts.
         */
        final IIlI do_;
        /** Hit entity ids per variant and group. */
        private final Map<Integer, Set<Integer>> groups = new HashMap<>();
        /**
         * Set by each constructor that receives this style, to at least 1.
         */
        int do__3;

        IIII(IIlI instance) { this.do_ = instance; }

        /** The live set of hit entity ids for a group, kept apart per variant. */
        Set<Integer> do_(boolean variant, int slot) {
            // The key is the group index, with constant3 ORed in when the variant is true; a
            // missing set is created empty on first use.
            return groups.computeIfAbsent((variant ? constant3() : 0) | slot, k -> new HashSet<>());
        }

        /**
         * Same scheme as Fez with another fixed number in the key.
         */
        private static Object G(MethodHandles.Lookup lookup, String name, Class type, String data) {
            int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x3912d6e9;
            char[] chars = data.toCharArray();
            for (int index = 0; index < chars.length; index++) {
                key = key * 1103515245 + 12345;
                chars[index] ^= key >>> 16;
            }
            if (type == long.class) {
                return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
            }
            if (type == int.class) {
                return chars[0] << 16 | chars[1];
            }
            return new String(chars).intern();
        }

        /**
         * Cached in Linkage slot 4, resolved through handle1.
         */
        private static int constant3() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4,
                            Linkage.constant(handle1(), MethodHandles.lookup(), "", int.class, ""),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            return (int) linked.get();
        }

        /**
         * Slot 5 holds the handle for a static method of IIII with the type1 signature.
         */
        private static MethodHandle handle1() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, MethodHandles.lookup().findStatic(IIII.class, "", type1()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Matches the signature of G.
         */
        private static MethodType type1() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
            return MethodType.methodType(Object.class, parameters);
        }

    }

    /**
     * A write-once cache of resolved values or the errors from resolving them, shared by both
     * classes.
     */
    private static final class Linkage {

        /**
         * Six cells: 0 to 3 are used by IIlI and 4 to 5 by IIII.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        private final Object value;

        private final LinkageError error;

        private Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        private static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first stored entry is kept; a caller that loses the race gets the winner's
            // entry, so all callers see the same result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            // A stored failure is thrown again on every read.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals arguments[2];
         * Errors pass through and any other Throwable is wrapped in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; anything
                // else fails as BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The result goes through an identity handle of the requested class, which casts
                // or unboxes it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error class, falling back to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * T is erased, so the cast does nothing at run time and any Throwable, checked ones too,
         * is thrown without being declared.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }

    }

}
