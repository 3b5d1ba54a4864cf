/*
 * Schedules the cues and screen effects for a multi-hit ring attack and draws its menu icon, using
 * the attack's timeline in ticks. drawTelegraph places timed cues through the tracker: marks at
 * the wind-up and anchor tick, then a close mark, a deal cue, an optional retract cue and a ground
 * dot for each hit. addScreenEffects fills one beam segment per hit in the shared beamRenderer,
 * computes alpha, width and shake envelopes from the current time, and issues up to two beam
 * draws. Every cue and draw key comes from a lazily resolved constant cached in Linkage$ cells.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AttackParticles implements AttackRenderer {
    /**
     * Fixed timing row; its ordinal t indexes every AttackMath per-tier table used below.
     */
    private static final cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow tier = cyou.rimuru.mrityu.boss.attack.AttackMath.TimingRow.for_;

    /**
     * Caps the hit groups handled in both paths. With at most four hits, a non-terminal hit has
     * index 0 to 2, which is why the halo and spark tables hold three entries.
     */
    private static final int MAX_HITS = 4;

    /**
     * Per-hit alpha ceilings, indexed by min(n, 3). Each one is scaled by its hit's gate and only
     * the maximum is kept, so the beam brightens as later hits come in.
     */
    private static final float[] ALPHA_SCALE = {0.12F, 0.24F, 0.36F, 0.50F};
    private static final float[] BEAM_WIDTH = {0.6F, 1.2F, 2.0F, 3.5F};
    private static final float[] BEAM_SCALE = {0.25F, 0.5F, 0.75F, 1.0F};
    /**
     * Band spacing of the distance rings in hitPoint, and the length in ticks of each hit's
     * fade-in gate.
     */
    private static final float STEP = 6.0F;

    /**
     * Evaluates to 43.0 and is written to header row 2 before both beam draws.
     */
    private static final float SWEEP_DURATION = (float) Math.ceil(42.166666666666664);

    /**
     * Used to wrap the atan2 yaw from (-π, π] into [0, 2π).
     */
    private static final double TAU = 6.283185307179586;

    /**
     * Instance state shared by every addScreenEffects call: begin resets it for the frame, and its
     * capacity limits how many hits get a segment.
     */
    private final UniformBuffer beamRenderer = new UniformBuffer(3);

    /**
     * Registers a fresh instance under the key resolved in cell 0.
     */
    public static void register(I1l1 emitters) {
        emitters.register(linkedString0(), new AttackParticles());
    }

    @Override
    public void drawTelegraph(IlIl h) {
        renderHits(h);
    }

    /**
     * Schedules every cue by tick, not by the current time. time is read only so that a NaN time
     * suppresses all cues, as does a move with no hit groups.
     */
    private static void renderHits(IlIl h) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition attack = h.getAttack();
        boolean solo = h.isAirborne();
        int hits = Math.min(attack.groupCount(solo), MAX_HITS);
        float time = h.getCurrent();

        if (hits <= 0 || Float.isNaN(time)) {
            return;
        }

        II1l out = h.getTracker();
        int t = tier.ordinal();

        // Anchor tick: the first point's fixed tick, but never earlier than the wind-up start;
        // -windup when the move has no points. addScreenEffects computes the same value and the
        // two must stay in sync.
        int prev = attack.pointCount() > 0
                ? Math.max(attack.point(0).fixedAt(), -attack.windup)
                : -attack.windup;

        int anchorY = prev + cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[t];

        out.playAtProgress(-attack.windup, linkedString1(), 1.0F, 1.0F);
        out.playNonSpatialAtProgress(anchorY, linkedString2(), 1.0F, 1.0F);
        out.playNonSpatialAtProgress(anchorY, linkedString3(), 1.0F, 1.0F);

        cyou.rimuru.mrityu.boss.attack.AttackFrame target = h.getTransform().pose;
        Vec3 origin = originOf(h, target);
        final Vec3 dir = IIIlI.getCameraPos();

        for (int n = 0; n < hits; n++) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup hit = attack.group(solo, n);
            int dealTick = hit.do_();
            // Index into the four-entry per-hit tables. The three-entry tables are read only on
            // the non-terminal branch, where n is at most 2.
            int i = Math.min(n, 3);
            boolean terminal = n == hits - 1;

            out.playNonSpatialAtProgress(dealTick - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[t], linkedString4(),
                    1.0F, RING_ALPHA[i]);

            if (terminal) {
                out.playNonSpatialAtProgress(dealTick, linkedString5(), 1.0F, 1.0F);
            } else {
                out.playNonSpatialAtProgress(dealTick, linkedString6(), HALO_SCALE[i], HALO_ALPHA[i]);
                int retractTick = dealTick + cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[t];
                // Gap in ticks between this hit's retract and the next hit's close mark. For
                // example, deal 20, HOLD 5 and next deal 40 with CLOSE 8 gives 32 - 25 = 7, so the
                // retract cue plays. A next deal at 35 gives 2 and skips it, so the two cues do
                // not crowd each other.
                int sinceRetract = attack.group(solo, n + 1).do_()
                        - cyou.rimuru.mrityu.boss.attack.AttackMath.CLOSE_MARK_TICKS[t] - retractTick;
                if (sinceRetract >= 4) {
                    out.playNonSpatialAtProgress(retractTick, linkedString7(), SPARK_ALPHA[i], SPARK_SIZE[i]);
                }
            }

            // hitPhase returns a float and is truncated to the int parity that hitPoint expects. A
            // null point, farther than 256 blocks, just drops the dot for this hit.
            Vec3 p = hitPoint(origin, dir, (int) hitPhase(hit, n), target);
            if (p != null) {
                out.playAtProgressAt(dealTick, linkedString8(),
                        1.0F, DOT_ALPHA[i], p);
            }
        }
    }

    // Snaps the horizontal distance onto a ring band whose parity matches the hit, then projects it along the aim.
    private static Vec3 hitPoint(Vec3 from, Vec3 aim, int parity, cyou.rimuru.mrityu.boss.attack.AttackFrame target) {
        // Only the horizontal offset from origin to aim counts; the result keeps the origin's
        // height.
        double fwdX = aim.x - from.x;
        double fwdZ = aim.z - from.z;
        double trueAim = Math.sqrt(fwdX * fwdX + fwdZ * fwdZ);

        double near = 3.0;
        double s = STEP;
        double d;
        // Closer than the first ring: put the dot at 3 for parity 0 or 9 for parity 1.
        if (trueAim < near) {
            d = near + parity * s;
        } else {
            // j is the 6-block band holding the distance, with band j spanning [3+6j, 3+6(j+1)).
            // The distance stays as it is when the band's parity matches.
            int j = (int) Math.floor((trueAim - near) / s);
            if (Math.floorMod(j, 2) == parity) {
                d = trueAim;
            } else {
                double toPetal = (near + (j + 1) * s) - trueAim;
                double toValley = trueAim - (near + j * s);
                // Otherwise snap to the nearer band boundary. The lower one is used only when j ≥
                // 1. Example: parity 1 at distance 4 gives j 0; toPetal is 5 and toValley is 1,
                // but j is 0, so d is 9. Parity 0 at distance 10 gives j 1, toValley 1 and toPetal
                // 5, so d is 9.
                d = j >= 1 && toValley < toPetal ? near + j * s : near + (j + 1) * s;
            }
        }

        if (d > 256.0) {
            return null;
        }

        // Without a usable aim direction, fall back to the target's facing.
        if (trueAim < 1.0e-3) {
            // When the aim sits almost on the origin, d came from the first branch (3 or 9) and
            // the direction comes from the target's horizontal facing. The 1e-6 floor keeps the
            // division finite even if that facing is vertical.
            Vec3 facing = target.forward();
            fwdX = facing.x;
            fwdZ = facing.z;
            trueAim = Math.max(Math.sqrt(fwdX * fwdX + fwdZ * fwdZ), 1.0e-6);
        }
        return new Vec3(from.x + fwdX / trueAim * d, from.y, from.z + fwdZ / trueAim * d);
    }

    @Override
    public void addScreenEffects(IlIl h, ScreenEffects sink) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition attack = h.getAttack();
        boolean solo = h.isAirborne();
        // Also capped by the buffer's segment capacity, so add never gets more hits than it can
        // hold.
        int hits = Math.min(Math.min(attack.groupCount(solo), MAX_HITS), beamRenderer.capacity());
        float time = h.getCurrent();
        if (hits <= 0 || Float.isNaN(time)) {
            return;
        }

        int t = tier.ordinal();
        int retract = cyou.rimuru.mrityu.boss.attack.AttackMath.HOLD_TICKS[t];
        int restTicks = cyou.rimuru.mrityu.boss.attack.AttackMath.LINGER_TICKS[t];
        int last = attack.group(solo, hits - 1).do_();

        // Timeline ends: full strength until the last hit plus hold and linger, then a fade until
        // fadeEnd. Past fadeEnd nothing is added, not even shake.
        float strikeEnd = last + retract + restTicks;
        float fadeEnd = strikeEnd + cyou.rimuru.mrityu.boss.attack.AttackMath.FADE_TICKS[t];
        if (time > fadeEnd) {
            return;
        }

        cyou.rimuru.mrityu.boss.attack.AttackFrame target = h.getTransform().pose;
        Vec3 origin = originOf(h, target);

        int anchorY = attack.pointCount() > 0
                ? Math.max(attack.point(0).fixedAt(), -attack.windup)
                : -attack.windup;
        anchorY += cyou.rimuru.mrityu.boss.attack.AttackMath.MARK_LEAD_TICKS[t];

        Vec3 look = target.forward();
        // Yaw of the target's facing in the horizontal plane, for header row 1.
        float beamYaw = (float) Mth.positiveModulo(Math.atan2(look.z, look.x), TAU);

        beamRenderer.begin(h, 1.0F);
        float peakAlpha = 0.0F;
        float peakWidth = 0.0F;
        boolean sparks = false;

        // Each hit's gate and segment time start at the previous deal tick; for the first hit they
        // start at the anchor.
        int prev = anchorY;
        for (int n = 0; n < hits; n++) {
            cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup hit = attack.group(solo, n);
            int dealTick = hit.do_();
            float age = time - dealTick;

            int i = Math.min(n, ALPHA_SCALE.length - 1);
            // add returns the segment index that setRaw needs. The random offset comes from a
            // per-hit slot (11 + n), so each segment gets its own offset.
            int seg = beamRenderer.add(origin, hitPhase(hit, n), time - prev, age,
                    h.randomAt(11 + n) * 64.0F, 1.0F);

            // Position along the combo: four hits give 0, 1/3, 2/3 and 1, and a single hit gives
            // 1. The next value flags the terminal segment.
            float rate = hits > 1 ? (float) n / (hits - 1) : 1.0F;
            beamRenderer.setRaw(seg, 2, rate,
                    n == hits - 1 ? 1.0F : 0.0F, BEAM_WIDTH[i], 0.0F);

            // Goes from 0 to 1 as time passes prev over STEP ticks, so a hit's alpha and width
            // only count once its lead-in has begun.
            float gate = (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(prev, prev + STEP, time);
            peakAlpha = Math.max(peakAlpha, ALPHA_SCALE[i] * gate);
            peakWidth = Math.max(peakWidth, BEAM_SCALE[i] * gate);
            // Sparks are enabled while any hit is within its first 4 ticks after dealing.
            if (age >= 0.0F && age < 4.0F) {
                sparks = true;
            }
            prev = dealTick;
        }

        // 1 until strikeEnd, then eased down to 0 at fadeEnd. It scales both alpha and width.
        float exit = 1.0F - (float) cyou.rimuru.mrityu.boss.attack.AttackMath.smoothstep(strikeEnd, fadeEnd, time);
        float alpha = peakAlpha * exit;
        float width = peakWidth * exit;
        // Ticks since the anchor, turned into seconds at 20 ticks per second.
        float elapsed = (time - anchorY) / 20.0F;

        beamRenderer.setHeader(2, SWEEP_DURATION, 0.0F, 0.0F, 0.0F);

        // Shake follows the faded beam width, so it dies out with the beam.
        sink.applyEffect(cyou.rimuru.mrityu.boss.attack.AttackMath.HIT_SHAKE[t] * width);
        // The first draw stops after 60% of the linger. For example, last 40, hold 5 and linger 10
        // keep it up to tick 51. The second draw carries on through the fade.
        if (time < last + retract + 0.6F * restTicks) {
            beamRenderer.setHeader(1, beamYaw, elapsed, alpha, 0.0F);
            beamRenderer.do__8(sink, linkedString9(), tier, sparks, true);
        }
        // Header row 1 is rewritten between the draws (last value 0 and then 1), so each setHeader
        // has to stay right before its do__8.
        beamRenderer.setHeader(1, beamYaw, elapsed, alpha, 1.0F);
        beamRenderer.do__8(sink, linkedString10(), tier, sparks, false);
    }

    @Override
    public void drawIcon(IconCanvas set, int i) {
        set.setColor(i);
        set.fillCircle(0.0F, 0.0F, 0.08F);
        set.circle(0.0F, 0.0F, 0.20F, 0.04F);
        set.circle(0.0F, 0.0F, 0.34F, 0.24F);
        set.circle(0.0F, 0.0F, 0.62F, 0.04F);
        set.circle(0.0F, 0.0F, 0.76F, 0.24F);
    }

    @Override
    public int iconSize() {
        return 40;
    }

    /**
     * Parity for a hit: the low bit of a Rings shape's if__2 value, otherwise BandMove.bandParity
     * of the hit index.
     */
    private static float hitPhase(cyou.rimuru.mrityu.boss.attack.MoveDefinition.HitGroup hit, int n) {
        if (hit.do__2() instanceof cyou.rimuru.mrityu.boss.attack.Shape.Rings act) {
            return act.if__2() & 1;
        }
        return cyou.rimuru.mrityu.boss.attack.moves.BandMove.bandParity(n);
    }

    /**
     * Centre taken from fixed point 0 when it is fixed, else the target's centre. Height is 65 in
     * a flat world, otherwise the target's ground height, or the source height when the ground is
     * not finite.
     */
    private static Vec3 originOf(IlIl h, cyou.rimuru.mrityu.boss.attack.AttackFrame target) {
        Vec3 o = h.isPointFixed(0) ? h.getPoint(0) : target.centre();
        if (AttackRuntime.isFlatWorld()) {
            return new Vec3(o.x, 65.0, o.z);
        }
        double ty = target.ground();
        return new Vec3(o.x, Double.isFinite(ty) ? ty : o.y, o.z);
    }

    // Bootstrap that decodes the constants bound through the linkage cells below.
    private static Object fdD(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x69bf1f9f;
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            seed = seed * 1103515245 + 12345;
            chars[n] ^= seed >>> 16;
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
     * Registration key, cached in cell 0. A LinkageError is stored too, so later calls rethrow it
     * rather than retrying.
     */
    private static String linkedString0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Resolves the decoding bootstrap once into cell 1. A reflective failure is turned into a
     * LinkageError so it can be cached and rethrown like the other cells.
     */
    private static MethodHandle decoderHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(AttackParticles.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2: key of the spatial cue played at wind-up start.
     */
    private static String linkedString1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 3: first non-spatial cue at the anchor tick.
     */
    private static String linkedString2() {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 4: second non-spatial cue at the anchor tick.
     */
    private static String linkedString3() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 5: close-mark cue before each hit.
     */
    private static String linkedString4() {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 6: cue for the terminal hit's deal tick.
     */
    private static String linkedString5() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 7: halo cue for each non-terminal deal tick.
     */
    private static String linkedString6() {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 8: retract cue, played only when the gap before the next close mark is at least 4
     * ticks.
     */
    private static String linkedString7() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 9: ground-dot cue placed at each hit point.
     */
    private static String linkedString8() {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 10: key for the beam draw that stops partway through the linger.
     */
    private static String linkedString9() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 11: key for the beam draw that lasts through the fade.
     */
    private static String linkedString10() {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.constant(decoderHandle(), MethodHandles.lookup(), "rem", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Halo tables are read only for non-terminal hits, so three entries cover hit indices 0 to 2.
     */
    private static final float[] HALO_SCALE = {0.78F, 0.86F, 0.93F};

    private static final float[] HALO_ALPHA = {1.0F, 0.96F, 0.92F};

    private static final float[] RING_ALPHA = {1.0F, 0.97F, 0.94F, 0.91F};

    private static final float[] DOT_ALPHA = {1.0F, 0.96F, 0.92F, 0.88F};

    /**
     * Spark tables are read only on the retract path of non-terminal hits, likewise indices 0 to
     * 2.
     */
    private static final float[] SPARK_ALPHA = {0.9F, 0.8F, 0.7F};

    private static final float[] SPARK_SIZE = {0.95F, 0.9F, 0.86F};

    // Lazily resolved constants; the first value or error stored in a cell wins.
    private static final class Linkage$ {
        /**
         * Twelve slots: 0 and 2 to 11 hold strings and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so under a race every caller gets the first
         * stored result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup. It passes the result through
         * an identity handle of the class in arguments[2], so a result of the wrong type fails
         * here. Errors propagate as they are and other throwables become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to its matching LinkageError, or returns its cause directly
         * when that cause is already one. The new error's cause is the underlying cause when there
         * is one, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
