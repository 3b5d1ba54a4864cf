/*
 * Draws a boss attack's warning effects. It schedules sound and marker cues along the attack's
 * tick timeline, and each frame it packs glow, windup, angle and per-hit ring data into a uniform
 * buffer before driving screen shake, range glow and a focus highlight. renderFront and
 * addScreenEffects each work out the same windup window from the attack's first point and the
 * static phase row, so a change to one has to be mirrored in the other. The cue and shader names
 * come from per-slot lookups that are resolved once and cached in a shared atomic array.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class ll11 implements AttackRenderer {
    /**
     * Timing row whose ordinal indexes every AttackMath table used here (MARK_LEAD_TICKS,
     * HOLD_TICKS, LINGER_TICKS, FADE_TICKS, HIT_SHAKE); it is assigned in the static block.
     */
    private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow phase;
    private static final int RESERVED_SLOTS = 3;
    private static final int PARTICLE_LAYERS = 3;
    /**
     * addScreenEffects reserves three entries of this buffer's capacity for the glow, windup and
     * angle slots and gives the rest to hit rings, so the usable hit count is capacity() minus 3.
     */
    private final UniformBuffer renderBuffer;
    /**
     * Scratch storage for three angles in degrees, refilled by Ill1.do__4 on every
     * addScreenEffects call and read right after, so its contents only hold for the current frame.
     */
    private final double[] angles;
    private static final float GLOW_ALPHA = 0.95f;
    private static final float ZERO = 0.0f;
    private static final float ONE = 1.0f;
    private static final float TWO = 2.0f;
    private static final float MAX_RADIUS = 10.0f;
    private static final double WAVE_STEP = 0.035;
    private static final float RING_WIDTH = 2.0f;
    private static final double SPREAD_FACTOR = 0.6;
    private static final float SHADE_ALPHA = 0.7f;
    private static final float HALF_SCALE = 2.5f;
    private static final double MAX_DISTANCE = 3.0;
    private static final int SEGMENTS = 24;
    private static final double TWO_PI = 6.283185307179586;
    private static final float HEIGHT_SCALE = 8.0f;
    private static final float JITTER = 0.05f;
    private static final float FADE_ALPHA = 0.8f;
    private static final float FADE_STEP = 0.08f;
    private static final float DECAY = 0.6f;
    private static final float TRAIL_ALPHA = 0.85f;
    /**
     * Per-hit scale factors chosen by hit index modulo the array length, so with four entries the
     * fifth hit reuses the first scale.
     */
    private static final float[] SCALES;
    private static final float LIFETIME = 12.0f;
    
    /**
     * Registers one shared instance under the key resolved from cell 0; a failed resolution throws
     * here rather than registering.
     */
    public static void do__5(final I1l1 registry) {
        registry.register(stringConstant0(), new ll11());
    }
    
    public ll11() {
        super();
        this.renderBuffer = new UniformBuffer(1);
        this.angles = new double[3];
    }
    
    @Override
    public void drawTelegraph(final IlIl il) {
        this.renderFront(il);
    }
    
    /**
     * Queues timeline cues on the tracker: windup start, a looping sound until the windup ends,
     * one cue per charge pulse, tick 0, each hit, and a ring cue timed to reach the camera.
     */
    private void renderFront(final IlIl il) {
        final cyou.rimuru.mrityu.boss.attack.MoveDefinition attack = il.getAttack();
        final float time = il.getCurrent();
        final boolean active = il.isAirborne();
        final int count = attack.groupCount(active);
        // With no hit groups for the current airborne state, or with no valid current time, no
        // cues are queued.
        if (count <= 0 || Float.isNaN(time)) {
            return;
        }
        final II1l markers = il.getTracker();
        final Vec3 origin = originOf(il, attack);
        int start;
        // The windup starts at the first point's fixed tick but never before -windup; for example
        // windup 40 with fixedAt -50 gives -40, and with no points it is simply -40.
        if (attack.pointCount() > 0) {
            start = Math.max(attack.point(0).fixedAt(), -attack.windup);
        } else {
            start = -attack.windup;
        }
        final int windupStart = start;
        // The end of the windup is the start plus the phase's lead ticks; the loop started below
        // runs until this tick.
        final int windupEnd = windupStart + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[ll11.phase.ordinal()];
        markers.playAtProgressAt(-attack.windup, stringConstant1(), 1.0f, 1.0f, origin);
        markers.startLoop(stringConstant2(), windupEnd, 0.0f, 0.6f, origin);
        // Charge timing comes from params 5, 6 and 4, with the step held to at least 1 tick. With
        // the defaults, (0 - (-40)) / 8 gives 5 pulses, and a zero or negative span still yields
        // 1.
        final float chargeStart = attack.param(5, -40.0f);
        final float chargeEnd = attack.param(6, 0.0f);
        final float chargeStep = Math.max(1.0f, attack.param(4, 8.0f));
        for (int pulses = Math.max(1, Math.round((chargeEnd - chargeStart) / chargeStep)), i = 1; i <= pulses; ++i) {
            // Each later pulse is 0.05 smaller (never below 0.5) and 0.08 quieter, and its cue
            // leads the pulse by 8/scale ticks, clamped to the windup start; with the defaults
            // pulse 1 fires at -40 with alpha 0.8, and pulse 5 fires at -10 with scale 0.8 and
            // alpha 0.48.
            final float pulseScale = Math.max(0.5f, 1.0f - 0.05f * (i - 1));
            markers.playAtProgressAt(Math.max(-attack.windup, chargeStart + i * chargeStep - 8.0f / pulseScale), stringConstant3(), 0.8f - 0.08f * (i - 1), pulseScale, origin);
        }
        markers.playAtProgressAt(0.0f, stringConstant4(), 1.0f, 1.0f, origin);
        final Vec3 cameraPos = IIIlI.getCameraPos();
        final double dx = cameraPos.x - origin.x;
        final double dz = cameraPos.z - origin.z;
        // Horizontal camera distance only; the ring cue below is placed at camera height, so
        // vertical offset is ignored.
        final double distance = Math.sqrt(dx * dx + dz * dz);
        for (int j = 0; j < count; ++j) {
            // do_() on a hit group gives the tick at which that hit lands.
            final int hitTime = attack.group(active, j).do_();
            final float scale = ll11.SCALES[j % ll11.SCALES.length];
            // The first hit gets its own cue plus a distance sound, played only while isInRange
            // holds and no more than 6 ticks have passed since the hit; later hits use a secondary
            // cue scaled by SCALES.
            if (j == 0) {
                markers.playAtProgressAt(hitTime, stringConstant5(), 1.0f, 1.0f, origin);
                if (il.isInRange(hitTime) && time - hitTime <= 6.0f) {
                    markers.playDistanceSound(origin, il.stateAt(0), 12.0f);
                }
            }
            else {
                markers.playAtProgressAt(hitTime, stringConstant6(), 0.85f, scale, origin);
            }
            // The ring starts at radius 1.5 and grows 1.1 blocks per tick, the same rate as reach
            // in addScreenEffects; a camera 12.5 blocks away is reached (12.5 - 1.5) / 1.1 = 10
            // ticks after the hit.
            final double ringDistance = Math.max(distance, 1.5);
            final float ringAlpha = (float)cyou.rimuru.mrityu.boss.attack.AttackMath.fade(ringDistance, 256.0);
            // The ring cue is skipped beyond 256 blocks or once the distance fade drops to 0.08 or
            // below; when the camera sits on the origin the cue is placed at the camera itself to
            // avoid dividing by zero.
            if (ringDistance < 256.0 && ringAlpha > 0.08) {
                // the ring reaches the camera's horizontal position once the wave has spread that far
                markers.playAtProgressAt(hitTime + (float)((ringDistance - 1.5) / 1.1), stringConstant7(), ringAlpha, scale, (distance > 0.001) ? new Vec3(origin.x + dx / distance * ringDistance, cameraPos.y, origin.z + dz / distance * ringDistance) : cameraPos);
            }
        }
    }
    
    @Override
    public void addScreenEffects(final IlIl il, final ScreenEffects effects) {
        final cyou.rimuru.mrityu.boss.attack.MoveDefinition attack = il.getAttack();
        final float time = il.getCurrent();
        final boolean active = il.isAirborne();
        final int count = Math.min(attack.groupCount(active), this.renderBuffer.capacity() - 3);
        if (count <= 0 || Float.isNaN(time)) {
            return;
        }
        final int ordinal = ll11.phase.ordinal();
        final int holdTicks = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[ordinal];
        final int lingerTicks = cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[ordinal];
        final Vec3 cameraPos = IIIlI.getCameraPos();
        final Vec3 origin = originOf(il, attack);
        int start;
        if (attack.pointCount() > 0) {
            start = Math.max(attack.point(0).fixedAt(), -attack.windup);
        }
        else {
            start = -attack.windup;
        }
        final int windupStart = start;
        final int windupEnd = windupStart + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[ordinal];
        final cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup firstHit = attack.group(active, 0);
        final int hitTime = firstHit.do_();
        // distanceScale is at least 1, so the glow never shrinks with distance and grows for a far
        // camera.
        final float glow = glowIntensity(time, windupStart, windupEnd) * distanceScale(origin, cameraPos);
        final float chargeStart = attack.param(5, -40.0f);
        final float chargeEnd = attack.param(6, 0.0f);
        final float chargeStep = Math.max(1.0f, attack.param(4, 8.0f));
        final float baseRadius = attack.param(1, 24.0f);
        final int pulses = Math.max(1, Math.round((chargeEnd - chargeStart) / chargeStep));
        float radius = 0.0f;
        float flash = 0.0f;
        float pulse = 0.0f;
        // Inside the charge span each step restarts a cycle: the radius eases from baseRadius
        // (param 1, default 24) toward the glow, floored at 0.05, by fraction squared; flash rises
        // over the first 15% and pulse over the last 25%. For example, halfway through a cycle the
        // radius is 24 + (g - 24) * 0.25.
        if (time >= chargeStart && time < chargeEnd) {
            final float cycle = (time - chargeStart) / chargeStep;
            final float fraction = cycle - (float)Math.floor(cycle);
            radius = baseRadius + (Math.max(glow, 0.05f) - baseRadius) * fraction * fraction;
            flash = (float)cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(0.0, 0.15, fraction);
            pulse = (float)cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(0.75, 1.0, fraction);
        }
        // Clamping to chargeEnd stops the latest pulse boundary from moving after charging ends,
        // so the exponential keeps decaying from the last pulse; 2.5 ticks after a boundary it is
        // about 0.37.
        if (time >= chargeStart + chargeStep) {
            // decay since the most recent charge pulse
            final float clamped = Math.min(time, chargeEnd);
            pulse = Math.max(pulse, (float)Math.exp(-(time - (chargeStart + chargeStep * (float)Math.floor((clamped - chargeStart) / chargeStep))) / 2.5f));
        }
        // Slots are added in a fixed order (glow, windup timing, angles, then one per hit), so
        // reordering these add calls changes what each slot carries.
        this.renderBuffer.begin(il, 1.0f);
        this.renderBuffer.add(origin, glow, 0.0f, 0.0f, 0.0f, 0.0f);
        final int windupSlot = this.renderBuffer.add(origin, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        // The windup slot carries seconds since windupEnd, seconds since tick 0, a random offset
        // scaled by 64 and the pulse value.
        this.renderBuffer.setRaw(windupSlot, 0, (time - windupEnd) / 20.0f, time / 20.0f, il.randomAt(3) * 64.0f, pulse);
        final long seed = il.computeSeed();
        final double yaw = Math.toRadians(il.getTransform().pose.yaw());
        // The three angles come from the attack seed, are turned into radians relative to the boss
        // yaw by wrapAngle, and go out with a roll derived from the seed's sign.
        cyou.rimuru.mrityu.boss.attack.moves.Ill1.do__4(seed, 0, this.angles);
        final float roll = (float)(-Math.toRadians(cyou.rimuru.mrityu.boss.attack.moves.Ill1.sign(seed)));
        final int angleSlot = this.renderBuffer.add(origin, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        this.renderBuffer.setRaw(angleSlot, 0, wrapAngle(this.angles[0], yaw), wrapAngle(this.angles[1], yaw), wrapAngle(this.angles[2], yaw), roll);
        boolean flashing = false;
        // Flashing is set for the first 4 ticks after tick 0 and for the first 4 ticks after any
        // hit that gets a slot.
        if (time >= 0.0f && time < 4.0f) {
            flashing = true;
        }
        for (int i = 0; i < count; ++i) {
            final float elapsed = time - attack.group(active, i).do_();
            // Ring reach matches the ring cue in renderFront: 1.5 + 1.1 per tick after the hit,
            // held at 1.5 before the hit and capped at 256.
            final double reach = Math.min(256.0, 1.5 + 1.1 * Math.max(0.0f, elapsed));
            final int slot = this.renderBuffer.add(origin, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
            // A negative slot means the buffer is full, so the remaining hits get no ring.
            if (slot < 0) {
                break;
            }
            this.renderBuffer.setRaw(slot, 0, (float)reach, elapsed / 20.0f, il.randomAt(11 + i) * 64.0f, 1.0f);
            if (elapsed >= 0.0f && elapsed < 4.0f) {
                flashing = true;
            }
        }
        float charged = 0.0f;
        // Each pulse adds up to 1 over the 2 ticks after it fires, and charge normalizes a
        // geometric curve so that all pulses give 1; with 5 pulses after 2 of them, (1 - 0.36) /
        // (1 - 0.07776) is about 0.69.
        for (int j = 1; j <= pulses; ++j) {
            final float pulseTime = chargeStart + j * chargeStep;
            charged += (float)cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(pulseTime, pulseTime + 2.0f, time);
        }
        final float charge = (float)((1.0 - Math.pow(0.6, charged)) / (1.0 - Math.pow(0.6, pulses)));
        // Shake and hum only build before the first hit lands, and hum also needs isPlayerReady.
        final float shake = (time < hitTime) ? (cyou.rimuru.mrityu.boss.attack.AttackMath.HIT_SHAKE[ordinal] * charge) : 0.0f;
        final float hum = (time < hitTime && il.isPlayerReady()) ? (0.7f * charge) : 0.0f;
        // Windup glow ramps in across the windup window and out over ticks 0 to 3, so it is zero
        // outside both.
        final float windupGlow = (float)(cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(windupStart, windupEnd, time) * (1.0 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(0.0, 3.0, time)));
        final int fadeStart = hitTime + firstHit.if_();
        // Fade is 0 before the first hit, stays 1 until the hit tick plus the first hit's if_()
        // ticks, then falls to 0 over the phase's FADE_TICKS.
        final float fade = (time < hitTime) ? 0.0f : ((float)(1.0 - cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(fadeStart, fadeStart + cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[ordinal], time)));
        final float spin = il.randomAt(7) * 6.2831855f;
        this.renderBuffer.setHeader(2, spin, radius, flash, windupGlow);
        this.renderBuffer.setHeader(3, (time - hitTime) / 20.0f, (time - 3.0f) / 20.0f, fade, (float)Math.toRadians(cyou.rimuru.mrityu.boss.attack.moves.Ill1.ANGLE));
        final float activeFlag = active ? 1.0f : 0.0f;
        // The hold window lasts holdTicks plus 60% of lingerTicks past the first hit. Inside it
        // the shader runs twice, with header mode 1 then 2 and the last flag true then false;
        // otherwise it runs once with mode 0.
        final boolean holding = time < hitTime + holdTicks + 0.6f * lingerTicks;
        if (holding && time >= hitTime) {
            this.renderBuffer.setHeader(1, 0.0f, activeFlag, 1.0f, hum);
            this.renderBuffer.do__8(effects, stringConstant8(), ll11.phase, flashing, true);
            this.renderBuffer.setHeader(1, 0.0f, activeFlag, 2.0f, hum);
            this.renderBuffer.do__8(effects, stringConstant9(), ll11.phase, flashing, false);
        }
        else {
            this.renderBuffer.setHeader(1, 0.0f, activeFlag, 0.0f, hum);
            this.renderBuffer.do__8(effects, stringConstant10(), ll11.phase, flashing, holding);
        }
        if (shake > 0.0f) {
            effects.applyEffect(shake);
        }
        if (glow > 0.02f) {
            // The range glow uses a radius of ten times the glow and a strength of 0.95 times the
            // glow.
            effects.applyAtRange(origin, glow * 10.0f, glow * 0.95f);
        }
        float highlight = 0.0f;
        // Branch order sets priority: during the charge before tick 0 the highlight scales from
        // 0.3 to 0.8 with charge, ticks 0 to 4 get full strength, and later hits follow the fade.
        if (time >= chargeStart + chargeStep && time < 0.0f) {
            highlight = 0.3f + 0.5f * charge;
        }
        else if (time >= 0.0f && time < 4.0f) {
            highlight = 1.0f;
        }
        else if (time >= hitTime) {
            highlight = fade;
        }
        if (highlight > 0.0f) {
            effects.applyAt(focusPoint(origin), highlight);
        }
    }
    
    @Override
    public void drawIcon(final IconCanvas layers, final int layer) {
        layers.setColor(layer);
        layers.line(0.0f, -0.95f, 0.0f, 0.95f, 0.04f);
        layers.fillCircle(0.0f, 0.0f, 0.22f);
        layers.circle(0.0f, 0.0f, 0.34f, 0.06f);
        for (int i = 0; i < 3; ++i) {
            final float from = i / 3.0f + 0.06f;
            layers.arc(0.0f, 0.0f, 0.8f, 0.08f, from, from + 0.33333334f - 0.12f);
        }
    }
    
    @Override
    public int iconSize() {
        return 24;
    }
    
    private static float distanceScale(final Vec3 from, final Vec3 to) {
        // m11 is floored at 0.001 to avoid dividing by zero. With m11 of 1 and a distance of 30,
        // 0.07 * 30 / 1 / 1.5 gives 1.4, and anything below 1 is raised to 1.
        final double projectionScale = IIIlI.getProjection().m11();
        return (float)Math.max(1.0, 0.07 * from.distanceTo(to) / Math.max(projectionScale, 0.001) / 1.5);
    }
    
    /**
     * Gives 0 before the windup starts and from tick 3 on; otherwise it eases out cubically to 1.5
     * across the window, holds 1.5 until tick 0, then falls as 1.5 * (1 - (t/3)^2). Halfway
     * through the window it is 1.5 * (1 - 0.125) = 1.3125, and the window length is floored at 1
     * tick.
     */
    private static float glowIntensity(final float time, final int start, final int end) {
        final float peak = 1.5f;
        if (time < start || time >= 3.0f) {
            return 0.0f;
        }
        if (time < end) {
            final float progress = (time - start) / Math.max(1.0f, (float)(end - start));
            return peak * (1.0f - (1.0f - progress) * (1.0f - progress) * (1.0f - progress));
        }
        if (time < 0.0f) {
            return peak;
        }
        final float progress = time / 3.0f;
        return peak * (1.0f - progress * progress);
    }
    
    /**
     * Turns a compass-style angle in degrees into radians measured from 90 degrees, adds the yaw
     * offset and wraps into [0, 2π); 0 degrees with no offset gives π/2.
     */
    private static float wrapAngle(final double degrees, final double offset) {
        return (float)Mth.positiveModulo(1.5707963267948966 - Math.toRadians(degrees) + offset, 6.283185307179586);
    }
    
    private static Vec3 originOf(final IlIl il, final cyou.rimuru.mrityu.boss.attack.MoveDefinition attack) {
        // A fixed point, or an attack with no points, uses the tracked point directly; otherwise
        // the first point's offset is rotated by the boss pose and added to the entity position.
        if (il.isPointFixed(0) || attack.pointCount() == 0) {
            return il.getPoint(0);
        }
        return il.getEntityPosition().add(il.getTransform().pose.directionToWorld(attack.point(0).offset()));
    }
    
    /**
     * Keeps the anchor's x and z but moves y to the height of the camera's view ray where it
     * passes the anchor horizontally, clamped to within 3 blocks of the anchor's height.
     */
    private static Vec3 focusPoint(final Vec3 anchor) {
        final Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        final Vec3 cameraPos = IIIlI.getCameraPos();
        final Vector3fc forward = camera.forwardVector();
        final double dx = cameraPos.x - anchor.x;
        final double dz = cameraPos.z - anchor.z;
        final double horizontal = forward.x() * forward.x() + forward.z() * forward.z();
        double y = anchor.y;
        // A nearly vertical view direction has almost no horizontal component, so the anchor
        // height is kept instead of dividing by it.
        if (horizontal > 1.0E-6) {
            // height of the view ray where it passes the anchor horizontally
            final double along = -(dx * forward.x() + dz * forward.z()) / horizontal;
            // Only points in front of the camera move the height; an anchor behind the view keeps
            // its own y.
            if (along > 0.0) {
                y = cameraPos.y + forward.y() * along;
            }
        }
        return new Vec3(anchor.x, Mth.clamp(y, anchor.y - 3.0, anchor.y + 3.0), anchor.z);
    }
    
    private static Object decode(final MethodHandles.Lookup lookup, final String name, final Class clazz, final String encoded) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xEC519E6A;
        final char[] charArray = encoded.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            seed = seed * 1103515245 + 12345;
            charArray[i] = (char)(charArray[i] ^ seed >>> 16);
        }
        if (clazz == Long.TYPE) {
            return (long)charArray[0] << 48 | (long)charArray[1] << 32 | (long)charArray[2] << 16 | charArray[3];
        }
        if (clazz == Integer.TYPE) {
            return charArray[0] << 16 | charArray[1];
        }
        return new String(charArray).intern();
    }
    
    /**
     * Resolves the value for cell 0 once through the bootstrap handle and caches it. If two
     * threads race, the first stored result wins for both, and a cached LinkageError is rethrown
     * on every later call. Errors that are not LinkageErrors propagate uncached, so the next call
     * tries again.
     */
    private static String stringConstant0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
                try {
                    linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(0, null, linkageError);
                }
        }
        return (String)linkage.get();
    }
    
    /**
     * Cell 1 holds the static bootstrap method found in this class with bootstrapType's signature;
     * reflective failures are turned into LinkageErrors so they can be cached like any other
     * failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
                try {
                    linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ll11.class, "", bootstrapType()), null);
                }
                catch (ReflectiveOperationException refl) {
                    linkage = Linkage.keep(1, null, Linkage.failure(refl));
                }
                catch (LinkageError linkageError) {
                    linkage = Linkage.keep(1, null, linkageError);
                }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType() {
        // The signature (Lookup, String, Class, String) returning Object meets constant's check
        // that the handle takes at least two parameters with a Lookup first.
        final Class[] array = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, (Class<?>[])array);
    }
    
    /**
     * Same lazy caching as cell 0, using cell 2; each remaining label has its own cell, so a
     * failure in one does not affect the others.
     */
    private static String stringConstant1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant3() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant4() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant5() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant6() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant7() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    /**
     * Cell 9 supplies the shader name for the first pass inside the hold window; cells 10 and 11
     * cover the second pass and the single pass used otherwise.
     */
    private static String stringConstant8() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant9() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    private static String stringConstant10() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        return (String)linkage.get();
    }
    
    static {
        // The four scales keep consecutive hit rings slightly different in size.
        phase = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.for_;
        SCALES = new float[] { 1.0f, 0.96f, 1.04f, 0.93f };
    }
    
    /**
     * One resolved result: either a value or the LinkageError that get rethrows, never replaced
     * once stored in its cell.
     */
    private static final class Linkage
    {
        /**
         * Twelve cells: 0 for the registry key, 1 for the bootstrap handle, and 2 to 11 for the
         * cue and shader names.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only stores into an empty cell, and the value read back is returned, so a
         * thread that lost the race returns the winner's result instead of its own.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            // A stored error is thrown again on each call, so a failed resolution is never
            // retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * The identity handle for the requested class casts the bootstrap result. A result of the
         * wrong type raises ClassCastException, which is wrapped as a BootstrapMethodError and so
         * gets cached as a failure.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Maps a reflective failure to the matching linkage error, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is,
         * and otherwise the original cause, or the exception itself, is attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return linkageError;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // The array length must match the highest cell index used above plus one; a larger
            // index would throw IndexOutOfBoundsException on the first get.
            cells = new AtomicReferenceArray<Linkage>(12);
        }
    }
}
