/*
 * Drives a timed boss-strike visual on the client. A height curve over ticks since the strike
 * moves a top point above an origin read from the event's extras, and each render frame registers
 * up to three post-processing passes whose uniforms come from that curve, the camera and the sky.
 * Per-tick callbacks update an attached terrain effect, forward ticks to a sound player, trigger
 * occlusion rebuilds and record startTime, which then gates the seal, shimmer and white-wash
 * terms. Instances register in a static map keyed by the event id, so new_() can ask whether any
 * is active, and setup() unregisters them. Uniform names come from lazily resolved constants
 * cached per cell in Linkage.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.ScreenFx;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public final class III1I extends FightClockEffect {

    /* ============================ height curve ============================ */

    static final double BASE_HEIGHT = 250.0;

    /**
     * The curve constants are chained so the pieces meet: the first line at t20 = KNEE_A gives 350
     * + 535.4 * 0.3 = 510.62, which is MID_HEIGHT.
     */
    private static final double SLOPE = 535.4, FIRST_KNEE = 4.5, PEAK_A = 350.0, KNEE_A = 4.2;
    private static final double DROP = 40.7, DROP_DECAY = 49.0, MID_HEIGHT = 510.6199999999999, CHARGE_K = 0.5576115257767744;
    /**
     * KNEE_T is KNEE_A + CHARGE_K, and the middle quadratic evaluated at u = CHARGE_K returns
     * about 350, which matches PEAK_A where the third segment starts.
     */
    private static final double KNEE_T = 4.757611525776775;
    /** Tick at which the descending part of the curve reaches BASE_HEIGHT. */
    static final float FLASH_START = (float) ((KNEE_T + (Math.sqrt(11456.49) - DROP) / DROP_DECAY) * 20.0);

    /**
     * Parameters of lateCurve: GAIN is the height of the fast exponential rise and LINEAR the
     * extra drop per second after it.
     */
    private static final double GAIN = 71.0, LINEAR = 14.0;

    /**
     * Colour passed to ScreenFx.addFlash for the white wash.
     */
    private static final int FLASH_COLOR = 16774892;

    /** Height of the top point above the origin at a given tick. */
    static double heightCurve(float t) {
        // Segments are chosen on seconds (t / 20), except the third, which compares raw ticks with
        // FLASH_START.
        double t20 = t / 20.0;
        // Falling line: t = 0 gives 350 + 535.4 * 4.5 = 2759.3, and it reaches 510.62 at 4.2 s.
        if (t20 < KNEE_A) return PEAK_A + SLOPE * (FIRST_KNEE - t20);
        // Quadratic from MID_HEIGHT whose slope at u = 0 is -SLOPE, the same as the line before,
        // so the two join without a kink.
        if (t20 < KNEE_T) { double u = t20 - KNEE_A; return MID_HEIGHT - SLOPE * u + 443.5883918565562 * u * u; }
        // Decelerating fall from PEAK_A starting at slope -DROP; at FLASH_START (about tick 122.2,
        // u about 1.354) it gives 350 - 55.1 - 44.9 = 250.
        if (t < FLASH_START) { double u = t20 - KNEE_T; return PEAK_A - DROP * u - (DROP_DECAY * 0.5) * u * u; }
        // From FLASH_START the height starts at BASE_HEIGHT and sinks by lateCurve, which is 0 at
        // that tick, so the switch is continuous.
        return BASE_HEIGHT - lateCurve(t);
    }

    /** Additional offset applied from FLASH_START on. */
    static double lateCurve(float t) {
        // Returning zero before FLASH_START keeps the third pass's amplitude at 0 until then.
        if (t < FLASH_START) return 0.0;
        double s = (t - FLASH_START) / 20.0;
        // Exponential with a 0.12 s time constant plus a linear term: one second after FLASH_START
        // it gives 71 * (1 - e^-8.33) + 14, about 85.
        return GAIN * (1.0 - Math.exp(-s / 0.12)) + LINEAR * s;
    }

    private static float ratio(float lo, float hi, float t) {
        // Normalises t to the span lo..hi before smoothStep, so t = lo feeds 0 and t = hi feeds 1;
        // every caller here passes lo < hi.
        return smoothStep((t - lo) / (hi - lo));
    }

    /* ============================ instance ============================ */

    private static final java.util.Map<Integer, III1I> instances = new HashMap<>();

    /**
     * World position in blocks, taken from extras 2..4 as eighths of a block.
     */
    private final Vec3 origin;
    /**
     * Unit horizontal direction from the point in extras 5..7 toward the origin; its y is always
     * 0.
     */
    private final Vec3 axis;

    /**
     * Built from TerrainBreach segments along origin and axis; updated from tick 110 and ended in
     * setup().
     */
    private final IIIl1 effect;
    private final BossSoundPlayer overlay = new BossSoundPlayer(this);
    /**
     * Latches the one-time occlusion rebuild at tick 143.
     */
    private boolean flashDone;
    /**
     * Tick recorded once sections finish rendering after tick 145. It is NaN until then, and every
     * term that reads it keeps its pre-start value while NaN.
     */
    private float startTime = Float.NaN;

    /**
     * Registering in instances replaces any earlier instance with the same event id; the displaced
     * one is then skipped by its own setup() because the map no longer points to it.
     */
    III1I(I11lI ev) {
        super(ev);
        // Dividing by 8.0 turns integer extras into block coordinates, so extras[3] = 520 gives y
        // = 65.0.
        this.origin = new Vec3(constAt(2) / 8.0, constAt(3) / 8.0, constAt(4) / 8.0);
        Vec3 v = new Vec3(constAt(5) / 8.0, constAt(6) / 8.0, constAt(7) / 8.0);
        Vec3 hv = new Vec3(origin.x - v.x, 0.0, origin.z - v.z);
        // If the two points nearly coincide horizontally (squared length under 1e-6), normalising
        // gives no usable direction, so +z is used. For origin (10, 64, 10) and v (10, 64, 6), hv
        // is (0, 0, 4) and the axis is (0, 0, 1).
        this.axis = hv.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : hv.normalize();
        this.effect = new IIIl1(this, cyou.rimuru.mrityu.boss.TerrainBreach.buildSegments(do__4, origin.x, origin.z, axis.x, axis.z));
        instances.put(ev.if_(), this);
    }

    /**
     * Indices past the end of extras read as 0, so short payloads put missing coordinates at 0.
     */
    private int constAt(int i) { return i < extras.length ? extras[i] : 0; }

    /** True while any registered instance is inside its active time window. */
    public static boolean new_() {
        // Checks each instance at partial tick 1.0 against the window from 0 to the rounded
        // caster-tier end.
        for (III1I w : instances.values()) {
            float t = w.progressAt(1.0f);
            if (!Float.isNaN(t) && t >= 0.0f && t <= cyou.rimuru.mrityu.boss.ll1I.roundedTertiary(w.casterTier)) return true;
        }
        return false;
    }

    Vec3 origin() { return origin; }

    Vec3 topPoint() {
        // Fixed point 600 blocks above the origin, sent as the chest position in the passes; it
        // does not follow heightCurve.
        return origin.add(0.0, 600.0, 0.0);
    }

    float progressAt(float pt) {
        return clockTime(pt);
    }

    @Override protected boolean endsWithClock() { return true; }

    /* ============================ post passes ============================ */

    @Override
    public void do__9(RenderContext inst, java.util.List<PostPass> passes) {
        cyou.rimuru.mrityu.client.boss.BossCasts.Cast env = clock();
        // No clock means nothing to draw this frame.
        if (env == null) return;
        float t = env.ticksSinceStrike(inst.partialTick());
        // Passes stay registered up to 2 ticks past the tier end so the end fades can complete.
        if (Float.isNaN(t) || t < 0.0f || t > cyou.rimuru.mrityu.boss.ll1I.roundedTertiary(casterTier) + 2.0f) return;
        Vec3 cam = inst.camera();
        // All positions are sent relative to the camera.
        Vec3 chestRel = topPoint().subtract(cam);
        Vec3 baseRel = origin.subtract(cam);
        // Moving top point: the origin raised by heightCurve at this frame's tick.
        Vec3 topRel = baseRel.add(0.0, heightCurve(t), 0.0);

        // Ages in seconds: etherAge counts from tick 40, so it is negative before then, while
        // limbAge counts from the strike.
        float etherAge = (t - 40.0f) / 20.0f;
        float limbAge = t / 20.0f;
        float end = cyou.rimuru.mrityu.boss.ll1I.roundedTertiary(casterTier);
        // Fades in over ticks 0..6 and out over the final 14 ticks before end.
        float fadeEther = ratio(0.0f, 6.0f, t) * (1.0f - ratio(end - 14.0f, end, t));
        float axisX = (float) axis.x, axisZ = (float) axis.z;

        // The first pass runs until tick 122, right around FLASH_START.
        if (t < 122.0f) {
            final float fa1 = fadeEther;
            // Starts at 0.8 and rises toward 1 over the first 2 s, then fades out between 1.8 s
            // and 2.8 s.
            float etherAlpha = (0.8f + 0.2f * ratio(0.0f, 2.0f, limbAge)) * (1.0f - ratio(2.0f - 0.2f, 2.0f + 0.8f, limbAge));
            // sealFlash rises over 1.75..2.12 s. sealRim rises from 1.1 s, is boosted up to 1.9
            // times by the flash and drops within 0.16 s after 2 s. sealBreath is the flash fading
            // over 0.4 s after 2 s.
            float sealFlash = ratio(2.0f - 0.25f, 2.0f + 0.12f, limbAge);
            float sealRim = ratio(2.0f - 0.9f, 2.0f + 0.10f, limbAge) * (1.0f + 0.9f * sealFlash) * (1.0f - ratio(0.0f, 0.16f, limbAge - 2.0f));
            float sealBreath = sealFlash * (1.0f - ratio(0.0f, 0.4f, limbAge - 2.0f));
            // Switches from 0 to 262 at tick 60, the tick the second pass starts.
            float etherFrozen = t >= 60.0f ? 262.0f : 0.0f;
            // Fades this pass out over ticks 117..122, so it reaches zero where its block stops
            // running.
            float shellFade = 1.0f - ratio(117.0f, 122.0f, t);
            // Values are captured by the lambda and written as four vec4 uniforms through u.f4.
            PostPassRegistry.register(uniformName0(), u -> {
                u.f4(uniformName1(),
                    etherAge, limbAge, etherAlpha, sealRim);
                u.f4(uniformName2(),
                    (float) chestRel.x, (float) chestRel.y, (float) chestRel.z, sealBreath);
                u.f4(uniformName3(),
                    (float) topRel.x, (float) topRel.y, (float) topRel.z, etherFrozen);
                u.f4(uniformName4(),
                    axisX, axisZ, shellFade, fa1);
            });
        }

        // Seconds since FLASH_START; negative during the second pass before about tick 122.
        float flashAge = (t - FLASH_START) / 20.0f;
        // The second pass covers ticks 60..139 and fades out over its last 4 ticks.
        if (t >= 60.0f && t < 139.0f) {
            float fadeOut = 1.0f - ratio(139.0f - 4.0f, 139.0f, t);
            Vec3 sky = skyDirection(inst);
            PostPassRegistry.register(uniformName5(), u -> {
                u.f4(uniformName6(),
                    limbAge, etherAge, flashAge, fadeOut);
                u.f4(uniformName7(),
                    (float) topRel.x, (float) topRel.y, (float) topRel.z, (float) baseRel.y);
                u.f4(uniformName8(),
                    (float) chestRel.x, (float) chestRel.y, (float) chestRel.z, axisX);
                u.f4(uniformName9(),
                    (float) sky.x, (float) sky.y, (float) sky.z, axisZ);
            });
        }

        // The third pass starts at tick 122 and is bounded above only by the early return.
        if (t >= 122.0f) {
            // appear rises over 129..138 and falls over 139..145; lambda falls over 137..145.
            float appear = ratio(129.0f, 138.0f, t) * (1.0f - ratio(139.0f, 145.0f, t));
            float lambda = 1.0f - ratio(137.0f, 145.0f, t);
            // seal stays 0 until startTime is recorded, then follows smoothWindow around it.
            float seal = Float.isNaN(startTime) ? 0.0f
                : smoothWindow(t, startTime - 2.0f, startTime + 4.0f, startTime + 8.0f, startTime + 26.0f);
            /* horizontal direction from the origin toward the camera */
            Vec3 awayRaw = new Vec3(-baseRel.x, 0.0, -baseRel.z);
            // When the camera is directly above or below the origin there is no horizontal
            // direction, so the direction opposite the axis is used.
            Vec3 away = awayRaw.lengthSqr() < 1.0e-6 ? axis.scale(-1.0) : awayRaw.normalize();
            // The same offset heightCurve subtracts after FLASH_START, sent as the sinking
            // amplitude.
            float amp = (float) lateCurve(t);
            PostPassRegistry.register(uniformName10(), u -> {
                u.f4(uniformName11(),
                    flashAge, appear, seal, 1.0f);
                u.f4(uniformName12(),
                    (float) baseRel.x, (float) baseRel.y, (float) baseRel.z, amp);
                u.f4(uniformName13(),
                    (float) away.x, (float) away.z, speed, lambda);
                u.f4(uniformName14(),
                    fadeEther, shimmer(t, end), 0.0f, 0.0f);
            });
        }
    }

    /**
     * Returns 0 until startTime exists. After that it ramps in from 4 ticks before to 8 ticks
     * after startTime and fades over the last 14 ticks before hardEnd.
     */
    private float shimmer(float t, float hardEnd) {
        return Float.isNaN(startTime) ? 0.0f
            : ratio(startTime - 4.0f, startTime + 8.0f, t) * (1.0f - ratio(hardEnd - 14.0f, hardEnd, t));
    }

    /** Sun direction derived from the overworld clock; straight up when there is no level. */
    private static Vec3 skyDirection(RenderContext inst) {
        var level = inst.minecraft().level;
        if (level == null) return new Vec3(0.0, 1.0, 0.0);
        // Day fraction shifted by a quarter day, so clock time 6000 gives phase 0.
        double phase = net.minecraft.util.Mth.frac(level.getOverworldClockTime() / 24000.0 - 0.25);
        // Eases the phase so that phase 0 gives theta 0 and the vector (0, 1, 0); the result is
        // always a unit vector in the x-y plane.
        double theta = (phase * 2.0 + (0.5 - Math.cos(phase * Math.PI) / 2.0)) / 3.0 * Math.PI * 2.0;
        return new Vec3(-Math.sin(theta), Math.cos(theta), 0.0);
    }

    @Override
    protected void clockScreenEffects(RenderContext inst, ScreenFx fx, cyou.rimuru.mrityu.client.boss.BossCasts.Cast env, float t) {
        /* shake ramps up over 116..122, spikes at FLASH_START and decays, and fades out by 139 */
        float shake = ratio(116.0f, 122.0f, t) * 0.25f;
        // A spike of 1.6 at FLASH_START decays with a 5-tick time constant, so 5 ticks later it
        // adds about 0.59.
        if (t >= FLASH_START) shake += 1.6f * (float) Math.exp(-(t - FLASH_START) / 5.0f);
        // Taking the max keeps any stronger shake already set by other effects; the whole shake
        // fades over ticks 135..139.
        fx.shake = Math.max(fx.shake, shake * (1.0f - ratio(135.0f, 139.0f, t)));
        // Linear 0..1 over the 26 ticks after startTime.
        float washIn = Float.isNaN(startTime) ? 0.0f : net.minecraft.util.Mth.clamp((t - startTime) / 26.0f, 0.0f, 1.0f);
        // Before startTime the cap is 2, so only the 130..138 ramp limits the flash. Afterwards
        // the cap shrinks and reaches 0 when washIn is 1, 26 ticks after startTime.
        float whiteIn = Float.isNaN(startTime) ? 2.0f : (float) Math.pow(1.0f - washIn, 1.5) * (2.0f - ratio(startTime, startTime + 2.0f, t));
        float white = Math.min(2.0f * ratio(130.0f, 138.0f, t), whiteIn);
        // Non-positive values add no flash.
        if (white > 0.0f) fx.addFlash(FLASH_COLOR, white);
    }

    /* ============================ lifecycle ============================ */

    @Override
    protected void onClockTickEnd(Minecraft mc, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast env, float partialTick) {
        // Read at partial tick 1.0 so the tick logic works on whole-tick time.
        float t = env.ticksSinceStrike(1.0f);
        /* the effect is updated from tick 110 on */
        if (!Float.isNaN(t) && t >= 110.0f)
            effect.update(level, origin, playerPosition(1.0f));
        // The remaining steps need a valid time.
        if (Float.isNaN(t)) return;

        /* one-time occlusion rebuild at tick 143 */
        if (!flashDone && t >= 143.0f) {
            // The flag is set before invalidating, so the rebuild runs only once.
            flashDone = true;
            mc.levelRenderer.sectionOcclusionGraph().invalidate();
        }
        /* from tick 145, record the start time once all sections have rendered (tick 185 at the latest) */
        if (Float.isNaN(startTime) && t >= 145.0f) {
            // startTime waits for hasRenderedAllSections, but from tick 185 it is set regardless,
            // so the terms that depend on it do not wait forever.
            if (mc.levelRenderer.hasRenderedAllSections() || t >= 185.0f) {
                startTime = t;
                // A second occlusion rebuild, following the one at tick 143.
                mc.levelRenderer.sectionOcclusionGraph().invalidate();
            }
        }
    }

    @Override
    protected void onClockTick(Minecraft mc, ClientLevel level, cyou.rimuru.mrityu.client.boss.BossCasts.Cast env, int tick) {
        // Per-tick sound updates live in overlay, which was created with this instance.
        overlay.tick(tick);
    }

    @Override
    protected void setup() {
        super.setup();
        // Ends the terrain effect and stops the sound before unregistering.
        effect.end();
        overlay.stop();
        // Removes the map entry only if it still points here, so a newer instance registered under
        // the same id stays.
        if (instances.get(entityId()) == this) {
            instances.remove(entityId());
        }
    }

    /**
     * Write-once cache entry holding either a value or a LinkageError for a lazily resolved
     * constant, stored in one of 16 shared slots.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, and a thread that loses the race
            // returns the winner's entry, so all callers see one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown on every call rather than retried.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is expected to be the call site's MethodType, and the target's type must
                // match it exactly.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least one more parameter.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = bootstrap.invokeWithArguments(args);
                // The identity handle of args[2] casts or unboxes the value to the requested type;
                // a mismatch ends as BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            // Defaults to IncompatibleClassChangeError, replaced by the error matching the
            // exception type; the cause is the original cause, or the exception itself when it has
            // none.
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    /* Constant decoder used as the bootstrap for the lazily resolved strings below. */
    private static Object decodeStr(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
        // The seed mixes the lookup class name and the constant name; * binds before +, and ^ with
        // the fixed mask applies last.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x4c2e5e7a;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // One linear congruential step per character; the state's top 16 bits are XORed into
            // that character.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // long constants take four characters, high first, and int takes two; other types yield
        // the interned string.
        if (type == long.class) return ((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3];
        if (type == int.class) return (chars[0] << 16) | chars[1];
        return new String(chars).intern();
    }
    /* Lazily resolved string constants; each caches its value or linkage error in its own cell. */
    private static String uniformName0() {
        // Cell 0 holds this constant; an empty cell triggers resolution through the decoder
        // handle.
        Linkage hot = Linkage.cells.get(0);
        if (hot == null) try {
            hot = Linkage.keep(0, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(0, null, error); }
        return (String) hot.get();
    }
    /* Bootstrap handle for the constant decoder, cached in cell 1. */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // A lookup failure is converted by Linkage.failure and cached, so every later use rethrows
        // it.
        Linkage hot = Linkage.cells.get(1);
        if (hot == null) try {
            hot = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(III1I.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) { hot = Linkage.keep(1, null, Linkage.failure(error)); }
        catch (LinkageError error) { hot = Linkage.keep(1, null, error); }
        return (java.lang.invoke.MethodHandle) hot.get();
    }
    /* Method type of the constant decoder. */
    private static java.lang.invoke.MethodType bootstrapType() {
        // The parameter order Lookup, name, type, value matches decodeStr and the check in
        // constant() that the first parameter is a Lookup.
        Class<?>[] parameters = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    private static String uniformName1() {
        // Cells 2..15 back uniformName1..14, one each, because cell 1 is taken by the decoder
        // handle.
        Linkage hot = Linkage.cells.get(2);
        if (hot == null) try {
            hot = Linkage.keep(2, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(2, null, error); }
        return (String) hot.get();
    }
    private static String uniformName2() {
        Linkage hot = Linkage.cells.get(3);
        if (hot == null) try {
            hot = Linkage.keep(3, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(3, null, error); }
        return (String) hot.get();
    }
    private static String uniformName3() {
        Linkage hot = Linkage.cells.get(4);
        if (hot == null) try {
            hot = Linkage.keep(4, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(4, null, error); }
        return (String) hot.get();
    }
    private static String uniformName4() {
        Linkage hot = Linkage.cells.get(5);
        if (hot == null) try {
            hot = Linkage.keep(5, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(5, null, error); }
        return (String) hot.get();
    }
    private static String uniformName5() {
        Linkage hot = Linkage.cells.get(6);
        if (hot == null) try {
            hot = Linkage.keep(6, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(6, null, error); }
        return (String) hot.get();
    }
    private static String uniformName6() {
        Linkage hot = Linkage.cells.get(7);
        if (hot == null) try {
            hot = Linkage.keep(7, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(7, null, error); }
        return (String) hot.get();
    }
    private static String uniformName7() {
        Linkage hot = Linkage.cells.get(8);
        if (hot == null) try {
            hot = Linkage.keep(8, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(8, null, error); }
        return (String) hot.get();
    }
    private static String uniformName8() {
        Linkage hot = Linkage.cells.get(9);
        if (hot == null) try {
            hot = Linkage.keep(9, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(9, null, error); }
        return (String) hot.get();
    }
    private static String uniformName9() {
        Linkage hot = Linkage.cells.get(10);
        if (hot == null) try {
            hot = Linkage.keep(10, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(10, null, error); }
        return (String) hot.get();
    }
    private static String uniformName10() {
        Linkage hot = Linkage.cells.get(11);
        if (hot == null) try {
            hot = Linkage.keep(11, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(11, null, error); }
        return (String) hot.get();
    }
    private static String uniformName11() {
        Linkage hot = Linkage.cells.get(12);
        if (hot == null) try {
            hot = Linkage.keep(12, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(12, null, error); }
        return (String) hot.get();
    }
    private static String uniformName12() {
        Linkage hot = Linkage.cells.get(13);
        if (hot == null) try {
            hot = Linkage.keep(13, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(13, null, error); }
        return (String) hot.get();
    }
    private static String uniformName13() {
        Linkage hot = Linkage.cells.get(14);
        if (hot == null) try {
            hot = Linkage.keep(14, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(14, null, error); }
        return (String) hot.get();
    }
    private static String uniformName14() {
        Linkage hot = Linkage.cells.get(15);
        if (hot == null) try {
            hot = Linkage.keep(15, Linkage.constant(III1I.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", String.class, ""), null);
        } catch (LinkageError error) { hot = Linkage.keep(15, null, error); }
        // Returns the cached string or rethrows the cached LinkageError.
        return (String) hot.get();
    }
}
