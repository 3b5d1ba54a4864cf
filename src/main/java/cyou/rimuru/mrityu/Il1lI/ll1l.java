/*
 * Draws a boss attack's warning cues, its screen-effect entries and a small icon, working through
 * the attack's timed hit groups. drawTelegraph schedules sound cues on the event's tracker for
 * each group, placing positioned cues on the square border nearest the camera through
 * collectAnchors and edgePoint. addScreenEffects refills the per-ray arrays through addRays or
 * addDefaultRays for each group, adds one renderBuffer entry per live ray, then writes header rows
 * and passes the buffer, a camera target and shake to the effects. Both paths derive the same
 * railTop from the first group's tick and findCapHeight. The anchor and ray arrays are instance
 * scratch rewritten for every group, so calls on one instance must not overlap.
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
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

// The class name takes part in decoding the string constants below, so it must not change.
public final class ll1l implements AttackRenderer {

    /**
     * Its ordinal indexes every AttackMath tick table used here, and it is also handed to
     * renderBuffer.do__8.
     */
    private static final AttackMath.TimingRow phase = AttackMath.TimingRow.for_;

    /**
     * Box shapes get this width and Wall shapes get SPREAD_WIDTH; comparing rayWidth against it is
     * how addScreenEffects tells the two kinds apart.
     */
    private static final float RAIL_WIDTH = 0.0F;
    private static final float SPREAD_WIDTH = 1.0F;
    /**
     * Header row 1 carries HIT_CHANNEL for the receive pass and LIVE_CHANNEL for the contact pass.
     */
    private static final float HIT_CHANNEL = 1.0F;
    private static final float LIVE_CHANNEL = 2.0F;
    /**
     * A rail ray longer than 5.5 gets LONG_REACH and any other gets SHORT_REACH; only rail rays
     * write this reach into their buffer entry.
     */
    private static final double SHORT_REACH = 6.0;
    private static final double LONG_REACH = 10.0;
    /**
     * railTop sits at least this many ticks after deckBase; spread rays also live this much
     * longer, and the first group's rail head fades over this span.
     */
    private static final int RAIL_DELAY = 8;
    private static final int RAIL_FADE = 8;
    /**
     * Peak strength of the shake, which is reached only while the rise ramp is full and the fall
     * ramp has not begun.
     */
    private static final float SHAKE_SCALE = 0.5F;
    /**
     * clampCameraTarget never lifts its result less than this far above the aim, and this is also
     * its height when the view line gives no answer.
     */
    private static final double CAMERA_MIN_HEIGHT = 1.5;
    /**
     * Half-size of the fallback anchors, and the reach used for the camera clamp of spread rays.
     */
    private static final double DEFAULT_REACH = 12.0;
    private static final int ICON_SIZE = 48;
    /**
     * Capacity of the ray and anchor arrays; shape parts beyond two are dropped.
     */
    private static final int MAX_RAYS = 2;

    /**
     * Started with begin at the top of each addScreenEffects call and filled one entry per live
     * ray.
     */
    private final UniformBuffer renderBuffer = new UniformBuffer();

    /**
     * Per-ray render state, refilled for every step: width 0 = rail, 1 = spread column; source = anchor
     * index; offset and length relative to that anchor.
     */
    private final float[] rayWidth = new float[2];
    /**
     * Only slots below the count returned by addRays or addDefaultRays are current; higher slots
     * keep values from an earlier group.
     */
    private final int[] rayIds = new int[2];
    private final double[] offsetX = new double[2];
    private final double[] offsetZ = new double[2];
    private final double[] rayLength = new double[2];

    /** Brightness falloff for successive telegraph rays. */
    private static final float[] FADE = {1.0F, 0.96F, 0.92F, 0.89F};
    /**
     * Scales the random value stored in each buffer entry, and is the fixed strength of a Wall
     * step's distance sound.
     */
    private static final float LIGHT_SCALE = 64.0F;

    // Telegraph anchors (world position and half-size of the square around it).
    private final Vec3[] anchors = new Vec3[2];
    /**
     * Written by collectAnchors and read in pairs with anchors by edgePoint.
     */
    private final double[] anchorReach = new double[2];

    /**
     * Registers one fresh instance under the first string constant.
     */
    public static void do__5(I1l1 registry) {
        registry.register(constant$0(), new ll1l());
    }

    @Override
    public void drawTelegraph(IlIl event) {
        renderAttack(event);
    }

    /**
     * Walks the groups in order and treats Wall groups and all other groups separately; it only
     * schedules cues, so its result lies entirely in the tracker calls.
     */
    private void renderAttack(IlIl event) {
        MoveDefinition anim = event.getAttack();
        II1l player = event.getTracker();
        boolean backbone = event.isAirborne();
        // isAirborne selects which set of groups the attack uses, and the same flag is passed to
        // every group lookup below.
        int steps = anim.groupCount(backbone);
        int steadyId = phase.ordinal();
        float current = event.getCurrent();
        // The opening cue is keyed to minus the windup, so it precedes tick 0 by the full windup.
        player.playAtProgress(-anim.windup, constant$1(), 1.0F, 1.0F);
        Vec3 lockAim = IIIlI.getCameraPos();
        // deckBase is the first group's tick plus the hold time, or just the hold time when there
        // are no groups.
        int deckBase = (steps > 0 ? anim.group(backbone, 0).do_() : 0) + AttackMath.HOLD_TICKS[steadyId];
        int headCap = findCapHeight(anim, backbone);
        // railTop is at least RAIL_DELAY after deckBase and no earlier than the cap group's travel
        // start. Example: first group at 20 with hold 4 gives deckBase 24; a cap at 40 with travel
        // 12 gives 28; the result is max(32, max(-windup, 28)) = 32.
        int railTop = Math.max(deckBase + RAIL_DELAY, Math.max(-anim.windup, headCap - AttackMath.TRAVEL_TICKS[steadyId]));
        int railIndex = 0; // running index of the non-capper steps (picks the brightness falloff)

        for (int j = 0; j < steps; j++) {
            MoveDefinition.HitGroup step = anim.group(backbone, j);
            int topHeight = step.do_();
            // Wall groups get three non-positioned cues: at railTop, a close-mark lead before
            // their tick, and at their tick.
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Wall) {
                player.playNonSpatialAtProgress(railTop, constant$2(), 1.0F, 1.0F);
                player.playNonSpatialAtProgress(topHeight - AttackMath.CLOSE_MARK_TICKS[steadyId], constant$3(), 1.0F, 1.0F);
                player.playNonSpatialAtProgress(topHeight, constant$4(), 1.0F, 1.0F);
                // The distance sound plays only while isInRange accepts the tick and no more than
                // 6 ticks have passed since it; it sits on the border of a 5-block square around
                // point 0.
                if (event.isInRange(topHeight) && current - topHeight <= 6.0F) {
                    player.playDistanceSound(edgePoint(event.getPoint(0), 5.0, lockAim), event.stateAt(0), LIGHT_SCALE);
                }
            } else {
                // Travel starts TRAVEL_TICKS before the group's tick but not before the windup.
                // Example: tick 30 with travel 12 gives 18, while tick 5 gives max(-windup, -7).
                int travelFrom = Math.max(-anim.windup, topHeight - AttackMath.TRAVEL_TICKS[steadyId]);
                // Only non-Wall groups advance railIndex, so Wall groups do not use up brightness
                // levels.
                int pairIndex = railIndex++;
                // Cues are scheduled only from one tick before travel starts until 7 ticks after
                // the group's tick; outside that window this group adds nothing.
                if (!(current < travelFrom - 1.0F) && !(current > topHeight + 7.0F)) {
                    int count = collectAnchors(event, anim, j, step);
                    if (count != 0) {
                        // Draw the anchor whose edge lies closest to the camera first
                        int nearest = 0;
                        if (count > 1 && edgePoint(anchors[1], anchorReach[1], lockAim).distanceToSqr(lockAim)
                                < edgePoint(anchors[0], anchorReach[0], lockAim).distanceToSqr(lockAim)) {
                            nearest = 1;
                        }
                        // The second anchor is dimmed to 1/sqrt(count), which is about 0.707 for
                        // two anchors, while the first always keeps full alpha.
                        float falloff = (float) (1.0 / Math.sqrt(count));
                        for (int k = 0; k < count; k++) {
                            // With two anchors the loop visits the nearest one first and then the
                            // other; with one anchor only slot 0 is used.
                            int idx = k == 0 ? nearest : 1 - nearest;
                            Vec3 target = edgePoint(anchors[idx], anchorReach[idx], lockAim);
                            float alpha = k == 0 ? 1.0F : falloff;
                            // Index pairIndex*2+k gives the first non-Wall group FADE[0] and
                            // FADE[1] and the second group FADE[2] and FADE[3]; later groups stay
                            // at FADE[3].
                            float fade = FADE[Math.min(FADE.length - 1, pairIndex * 2 + k)];
                            player.playAtProgressAt(travelFrom, constant$5(), alpha, fade, target);
                            player.playAtProgressAt(travelFrom + AttackMath.MARK_LEAD_TICKS[steadyId], constant$6(), alpha, fade, target);
                            player.playAtProgressAt(topHeight - AttackMath.CLOSE_MARK_TICKS[steadyId], constant$7(), alpha, fade, target);
                            player.playAtProgressAt(topHeight, constant$8(), alpha, fade, target);
                        }
                        // Unlike the Wall case, the sound strength here is twice the nearest
                        // anchor's half-size.
                        if (event.isInRange(topHeight) && current - topHeight <= 6.0F) {
                            player.playDistanceSound(edgePoint(anchors[nearest], anchorReach[nearest], lockAim), event.stateAt(0),
                                    (float) (2.0 * anchorReach[nearest]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the telegraph anchors for one step and returns how many were set.
     */
    private int collectAnchors(IlIl event, MoveDefinition anim, int index, MoveDefinition.HitGroup step) {
        // When do__5 is set, the event's per-group shape from do__3 takes the place of the group's
        // own shape; a null shape leads to the fallback below.
        cyou.rimuru.mrityu.boss.attack.Shape recipe = step.do__5() != null ? event.do__3(index) : step.do__2();
        Vec3 center = event.getPoint(0);
        // The fallback puts up to MAX_RAYS anchors one forward step either side of point 0, with
        // the step from computeDirection.
        if (recipe == null) {
            Vec3 forward = cyou.rimuru.mrityu.boss.attack.moves.AttackPattern.computeDirection(
                    event.getTransform().pose.centre(), center,
                    anim.pointCount() > 1 ? event.getPoint(1) : null);
            int n = Math.min(cyou.rimuru.mrityu.boss.attack.moves.AttackPattern.hitCount(anim), MAX_RAYS);
            for (int ray = 0; ray < n; ray++) {
                double sign = ray == 0 ? 1.0D : -1.0D;
                // Only x and z move; the anchor keeps point 0's height.
                anchors[ray] = new Vec3(center.x + forward.x * sign, center.y, center.z + forward.z * sign);
                anchorReach[ray] = DEFAULT_REACH;
            }
            return n;
        }
        int count = 0;
        // Only the direct parts of a Composite are scanned here, so nested composites and any
        // non-Box part add no anchor.
        for (cyou.rimuru.mrityu.boss.attack.Shape part : recipe instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite g
                ? g.do__9() : new cyou.rimuru.mrityu.boss.attack.Shape[]{recipe}) {
            if (part instanceof cyou.rimuru.mrityu.boss.attack.Shape.Box d && count < MAX_RAYS) {
                // The point index is clamped into the event's points. With three points, 5 becomes
                // 2 and -1 becomes 0; with no points the index is 0.
                Vec3 source = event.getPoint(Math.max(0, Math.min(d.do__9(), anim.pointCount() - 1)));
                anchors[count] = new Vec3(source.x + d.do__10().x, source.y, source.z + d.do__10().z);
                anchorReach[count] = d.do__11();
                count++;
            }
        }
        // A result of 0 makes the caller skip the group entirely.
        return count;
    }

    /**
     * Point on the border of the square of half-size {@code reach} around {@code center} nearest to
     * {@code target}; a target inside the square is pushed out to the closer edge.
     */
    private static Vec3 edgePoint(Vec3 center, double reach, Vec3 target) {
        // Offsets are first clamped to the square, so a target outside it lands on the nearest
        // border point. Example: center (0,0), reach 5, target (8,3) gives (5,3).
        double dx = Mth.clamp(target.x - center.x, -reach, reach);
        double dz = Mth.clamp(target.z - center.z, -reach, reach);
        // A target inside the square is pushed along the axis with the smaller gap to the border.
        // Target (2,-1) with reach 5 has gaps 3 and 4, so it becomes (5,-1). When the gaps are
        // equal, z moves, and at the exact center copySign of 0 picks +reach.
        if (Math.abs(dx) < reach && Math.abs(dz) < reach) {
            if (reach - Math.abs(dx) < reach - Math.abs(dz)) {
                dx = Math.copySign(reach, dx);
            } else {
                dz = Math.copySign(reach, dz);
            }
        }
        return new Vec3(center.x + dx, center.y, center.z + dz);
    }

    @Override
    public void addScreenEffects(IlIl event, ScreenEffects effects) {
        MoveDefinition anim = event.getAttack();
        boolean backbone = event.isAirborne();
        int steps = anim.groupCount(backbone);
        float current = event.getCurrent();
        int steadyId = phase.ordinal();
        // A rail ray stays live this many ticks after its group's tick; spread rays get RAIL_DELAY
        // more.
        int endOffset = AttackMath.HOLD_TICKS[steadyId] + AttackMath.LINGER_TICKS[steadyId] + AttackMath.FADE_TICKS[steadyId];
        renderBuffer.begin(event, 1.0F);
        boolean receive = false;
        boolean contact = false;
        boolean riseHead = false;
        float shake = 0.0F;
        Vec3 nearestAim = null;
        double nearestReach = 0.0;
        float muzzle = 0.0F;
        // Starting at MIN_VALUE lets the first landed ray always claim the camera target.
        int nearestTop = Integer.MIN_VALUE;
        int deckBase = (steps > 0 ? anim.group(backbone, 0).do_() : 0) + AttackMath.HOLD_TICKS[steadyId];
        int headCap = findCapHeight(anim, backbone);
        int railTop = Math.max(deckBase + RAIL_DELAY, Math.max(-anim.windup, headCap - AttackMath.TRAVEL_TICKS[steadyId]));

        for (int j = 0; j < steps; j++) {
            MoveDefinition.HitGroup step = anim.group(backbone, j);
            int ids;
            // The shape is chosen the same way as in collectAnchors, but here a missing per-group
            // shape goes to addDefaultRays.
            if (step.do__5() != null) {
                cyou.rimuru.mrityu.boss.attack.Shape refined = event.do__3(j);
                ids = refined != null ? addRays(refined, 0) : addDefaultRays(event, anim);
            } else {
                ids = addRays(step.do__2(), 0);
            }
            int topHeight = step.do_();
            for (int ray = 0; ray < ids; ray++) {
                // Gives each ray slot of each group its own offset into event.randomAt, spaced two
                // per group.
                int trail = j * 2 + ray;
                boolean rail = rayWidth[ray] == RAIL_WIDTH;
                // Rail rays start travelling from their own group's tick, while every spread ray
                // starts at the shared railTop.
                int travelFrom = rail
                        ? Math.max(-anim.windup, topHeight - AttackMath.TRAVEL_TICKS[steadyId])
                        : railTop;
                int travelEnd = travelFrom + AttackMath.MARK_LEAD_TICKS[steadyId];
                if (current < travelFrom) {
                    continue;
                }
                if (current > topHeight + endOffset + (rail ? 0 : RAIL_DELAY)) {
                    continue;
                }
                // The same clamp as collectAnchors keeps rayIds within the event's points.
                int anchorIdx = Math.max(0, Math.min(rayIds[ray], anim.pointCount() - 1));
                Vec3 source = event.getPoint(anchorIdx);
                Vec3 offset = new Vec3(source.x + offsetX[ray], source.y, source.z + offsetZ[ray]);
                double reach = rayLength[ray] > 5.5 ? LONG_REACH : SHORT_REACH;
                float headStart = 1.0F;
                // Rail heads fade out as current advances: the first group over deckBase to
                // deckBase+8, and later groups over headCap-10 to headCap-2 (30 to 38 for a cap at
                // 40).
                if (rail) {
                    headStart =
                            1.0F - (float) (j == 0 ? AttackMath.smoothstep(deckBase, deckBase + RAIL_DELAY, current)
                                    : AttackMath.smoothstep(headCap - RAIL_FADE - 2, headCap - 2, current));
                }
                // A negative result means the buffer took no entry; break then drops this group's
                // remaining rays, but later groups still try.
                int ok = renderBuffer.add(
                        offset, (float) rayLength[ray], current - travelEnd, current - topHeight,
                        event.randomAt(11 + trail) * LIGHT_SCALE, headStart);
                if (ok < 0) {
                    break;
                }
                // Stores the width, the reach for rail rays only (else 0), a whole number from
                // floor(random × 3.999), which is 0 to 3 for a value in [0,1), and the airborne
                // flag as 1 or 0.
                renderBuffer.setRaw(
                        ok, 2, rayWidth[ray], rail ? (float) reach : 0.0F,
                        (float) Math.floor(event.randomAt(31 + trail) * 3.999F),
                        backbone ? 1.0F : 0.0F);
                // The buffer has already received 0 for a spread ray; from here on its camera
                // clamp uses DEFAULT_REACH.
                if (!rail) {
                    reach = DEFAULT_REACH;
                }

                float t = current - topHeight;
                // receive is set by any rail ray that has not yet reached its group's tick.
                receive |= rail && t < 0.0F;
                // The expression reduces to !rail || t >= 0 || current >= travelEnd, so every
                // spread ray sets contact, and so does a rail ray once its lead ends or it lands.
                contact |= !(rail && !(t >= 0.0F) && !(current >= travelEnd));
                if (t >= 0.0F && t < 4.0F) {
                    riseHead = true;
                }
                // Camera target: the latest head that has landed within the rise window
                float rise = AttackMath.HOLD_TICKS[steadyId]
                        + AttackMath.LINGER_TICKS[steadyId] * 0.5F;
                // Using >= means that on equal ticks the ray visited later wins.
                if (t >= 0.0F && t < rise && topHeight >= nearestTop) {
                    nearestTop = topHeight;
                    nearestAim = offset;
                    nearestReach = reach;
                    // muzzle stays 1 until t reaches the hold time, then eases to 0 at the end of
                    // the rise window.
                    muzzle = 1.0F - (float) AttackMath.smoothstep(
                            AttackMath.HOLD_TICKS[steadyId], rise, t);
                }
                if (!rail) {
                    // Shake is the largest value over all spread rays: it ramps up from travelFrom
                    // to travelEnd+12 and ramps down over 0.6 × linger after landing plus hold.
                    float landed = topHeight + AttackMath.HOLD_TICKS[steadyId];
                    shake = Math.max(shake,
                            SHAKE_SCALE * (float) AttackMath.smoothstep(travelFrom, travelEnd + 12.0, current)
                                    * (1.0F - (float) AttackMath.smoothstep(landed,
                                    landed + AttackMath.LINGER_TICKS[steadyId] * 0.6, current)));
                }
            }
        }

        // Headers and passes are written only when if_() is positive.
        if (renderBuffer.if_() > 0) {
            ClientLevel level = Minecraft.getInstance().level;
            // With no level loaded, -64 is used as the world floor.
            float minY = level != null ? level.getMinY() : -64.0F;
            // Header row 2 starts with the world floor measured from the camera's height.
            renderBuffer.setHeader(2, (float) (minY - IIIlI.getCameraPos().y), 0.0F, 0.0F, 0.0F);
            // The two passes write different channel values into header row 1 and pass different
            // final flags to do__8.
            if (receive) {
                renderBuffer.setHeader(1, steadyId, HIT_CHANNEL, shake, 0.4F);
                renderBuffer.do__8(effects, constant$9(), phase, riseHead, true);
            }
            if (contact) {
                renderBuffer.setHeader(1, steadyId, LIVE_CHANNEL, shake, 0.4F);
                renderBuffer.do__8(effects, constant$10(), phase, riseHead, false);
            }
        }
        if (nearestAim != null && muzzle > 0.0F) {
            effects.applyAt(clampCameraTarget(nearestAim, nearestReach), muzzle);
        }
        if (shake > 0.0F) {
            effects.applyEffect(shake);
        }

    }

    /**
     * Height of the first capper step, or a far-off sentinel when the attack has none.
     */
    private static int findCapHeight(MoveDefinition anim, boolean backbone) {
        // Returns the tick of the first Wall group in the chosen set.
        for (int k = 0; k < anim.groupCount(backbone); k++) {
            MoveDefinition.HitGroup step = anim.group(backbone, k);
            if (step.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Wall) {
                return step.do_();
            }
        }
        // The large sentinel makes headCap - TRAVEL_TICKS exceed any real tick, so railTop is
        // pushed far beyond every group.
        return 1048576; // no capper in this attack
    }

    /**
     * Registers the ray(s) of a recipe, recursing into groups; at most two slots are filled.
     */
    private int addRays(cyou.rimuru.mrityu.boss.attack.Shape recipe, int ray) {
        // Returns the next free slot, so calls can be chained; a Composite is walked depth-first,
        // passing the slot along.
        if (recipe instanceof cyou.rimuru.mrityu.boss.attack.Shape.Composite g) {
            for (cyou.rimuru.mrityu.boss.attack.Shape r : g.do__9()) {
                ray = addRays(r, ray);
            }
        } else if (recipe instanceof cyou.rimuru.mrityu.boss.attack.Shape.Box d && ray < MAX_RAYS) {
            setRay(ray++, RAIL_WIDTH, d.do__9(),
                    d.do__10().x, d.do__10().z, d.do__11());
        } else if (recipe instanceof cyou.rimuru.mrityu.boss.attack.Shape.Wall b && ray < MAX_RAYS) {
            // A Wall's offset is its first aim, or zero when it has no aims.
            Vec3[] aims = b.do__11();
            Vec3 aim = aims != null && aims.length > 0 ? aims[0] : Vec3.ZERO;
            setRay(ray++, SPREAD_WIDTH, b.do__10(),
                    aim.x, aim.z, b.do__12());
        }
        return ray;
    }

    /**
     * Fallback rays on both sides of the first anchor when no recipe is available.
     */
    private int addDefaultRays(IlIl event, MoveDefinition anim) {
        // Uses the same geometry as collectAnchors' fallback but stores relative offsets with
        // source point 0.
        Vec3 center = event.getPoint(0);
        Vec3 forward = cyou.rimuru.mrityu.boss.attack.moves.AttackPattern.computeDirection(
                event.getTransform().pose.centre(), center,
                anim.pointCount() > 1 ? event.getPoint(1) : null);
        int n = Math.min(cyou.rimuru.mrityu.boss.attack.moves.AttackPattern.hitCount(anim), MAX_RAYS);
        for (int ray = 0; ray < n; ray++) {
            double sign = ray == 0 ? 1.0D : -1.0D;
            setRay(ray, RAIL_WIDTH, 0, forward.x * sign, forward.z * sign, DEFAULT_REACH);
        }
        return n;
    }

    /**
     * Callers keep ray below MAX_RAYS, as the arrays hold only two slots.
     */
    private void setRay(int ray, float width, int source, double offsetX, double offsetZ, double length) {
        rayWidth[ray] = width;
        rayIds[ray] = source;
        this.offsetX[ray] = offsetX;
        this.offsetZ[ray] = offsetZ;
        rayLength[ray] = length;
    }

    /**
     * Camera target above the aim: the height where the view line passes the aim, clamped to
     * [aim + 1.5, aim + max(length, 1.5)].
     */
    private static Vec3 clampCameraTarget(Vec3 aim, double reach) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 eye = IIIlI.getCameraPos();
        Vector3fc forward = camera.forwardVector();
        double dx = eye.x - aim.x;
        double dz = eye.z - aim.z;
        double horizontal = forward.x() * forward.x() + forward.z() * forward.z();
        double height = aim.y + CAMERA_MIN_HEIGHT;
        if (horizontal > 1e-06) {
            // along is the step along forward whose horizontal point is nearest the aim. Example:
            // eye (0,10,0), forward (1,-0.5,0), aim (4,0,0) gives along 4 and height 8, which
            // reach 6 then clamps to 6.
            double along = -(dx * forward.x() + dz * forward.z()) / horizontal;
            // A view line that is nearly vertical, or that points away from the aim, keeps the
            // minimum height.
            if (along > 0.0) {
                height = eye.y + forward.y() * along;
            }
        }
        return new Vec3(aim.x, Mth.clamp(height, aim.y + CAMERA_MIN_HEIGHT,
                aim.y + Math.max(reach, CAMERA_MIN_HEIGHT)), aim.z);
    }

    @Override
    public void drawIcon(IconCanvas canvas, int color) {
        canvas.setColor(color);
        drawSquare(canvas, -0.5F, 0.45F, 0.28F);
        drawSquare(canvas, 0.4F, -0.3F, 0.5F);
        canvas.fillCircle(-0.5F, 0.45F, 0.09F);
        canvas.line(0.05F, -0.3F, 0.05F, -0.95F, 0.05F);
        canvas.line(0.4F, -0.3F, 0.4F, -0.75F, 0.05F);
        canvas.line(0.75F, -0.3F, 0.75F, -0.88F, 0.05F);
    }

    /**
     * Four edges of width 0.06 go round the square in order.
     */
    private static void drawSquare(IconCanvas canvas, float centerX, float centerY, float half) {
        canvas.line(centerX - half, centerY - half, centerX + half, centerY - half, 0.06F);
        canvas.line(centerX + half, centerY - half, centerX + half, centerY + half, 0.06F);
        canvas.line(centerX + half, centerY + half, centerX - half, centerY + half, 0.06F);
        canvas.line(centerX - half, centerY + half, centerX - half, centerY - half, 0.06F);
    }

    @Override
    public int iconSize() {
        return ICON_SIZE;
    }

    // Bootstrap for the encoded string constants; found by name through handle$0.
    private static Object bBJ(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // + binds tighter than ^, so the seed is (classHash*31 + nameHash) XOR the constant; each
        // character then advances a linear congruential step and is XORed with the seed's upper 16
        // bits.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x466ab1c1;
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            seed = seed * 1103515245 + 12345;
            chars[k] ^= seed >>> 16;
        }
        // long results pack four characters high to low, int results pack two, and anything else
        // becomes an interned string.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Resolves the constant once, stores the result or the failure in cell 0, and returns or
     * rethrows it on every later call.
     */
    private static String constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "row", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so later calls rethrow the same error.
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 caches the bootstrap handle that every constant accessor shares.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(ll1l.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into matching linkage errors before being
                // stored.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This signature matches bBJ's parameters and return type.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage$ {
        /**
         * Cells 0 and 2 to 11 hold the string constants and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first when threads race, and every
            // caller returns that stored result.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2];
         * other errors are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the requested class casts the bootstrap's result to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // kind picks the error type and the original cause is attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any Throwable leave a method that declares only T, and the
         * RuntimeException return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
