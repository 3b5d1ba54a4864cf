/*
 * Drives the client-side presentation of one attack kind. renderBlast schedules sound cues on a
 * tracker along the attack's tick timeline. addScreenEffects adds camera shake and fills two
 * uniform blocks for two scaled shader passes, and drawIcon paints a small line-and-circle icon.
 * Both the cue path and the shader path ask WaveAttack.placePoints for cell offsets around the
 * attack's anchor, seeded from the source, into ten-slot arrays that hold up to five x/z pairs.
 * Every string constant is resolved lazily through Linkage$ cells shared by the outer class and
 * UniformBlock.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.attack.AttackMath;
import cyou.rimuru.mrityu.boss.attack.MoveDefinition;
import cyou.rimuru.mrityu.boss.attack.moves.WaveAttack;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side layer for the {@code III1_2.for_} attack: timed cues, the terrain shader uniforms and
 * the preview shape.
 */
public final class lI1l implements AttackRenderer {

    /**
     * Its ordinal indexes the per-kind AttackMath tables (MARK_LEAD_TICKS, CLOSE_MARK_TICKS,
     * HOLD_TICKS, HIT_SHAKE, FADE_TICKS) and is also passed to the shader as params[4].
     */
    private static final AttackMath.TimingRow ATTACK_KIND = AttackMath.TimingRow.for_;

    // Cell offsets (x/z pairs) found for the cue pass.
    private final double[] offsets = new double[10];
    // Cells already picked in the nearest-first cue pass.
    private final int[] assigned = new int[3];
    // Uniforms for the two terrain queries; the second is a copy of the first with a few
    // parameters changed.
    private final UniformBlock uniformsA = new UniformBlock();
    private final UniformBlock uniformsB = new UniformBlock();
    // Cell offsets (x/z pairs) for the shader uniforms, recomputed when the source changes.
    private final double[] offsetsB = new double[10];
    /**
     * Number of valid x/z pairs in offsetsB, as returned by placePoints at the last cache refresh.
     * It bounds the per-cell uniform loop and becomes params[15].
     */
    private int count;
    /**
     * Compared by identity with the current source, so a new source object triggers recomputation
     * even if it would produce the same seed.
     */
    private Object lastSource;

    /** Registers this layer with the given registry. */
    public static void do__5(final I1l1 registry) {
        // Each registration creates its own instance, and with it its own scratch arrays and
        // per-source cache.
        registry.register(lI1l.constant$0(), new lI1l());
    }

    @Override
    public void drawTelegraph(final IlIl c) {
        // All telegraph work happens in renderBlast.
        this.renderBlast(c);
    }

    private void renderBlast(final IlIl c) {
        final MoveDefinition atk = c.getAttack();
        final boolean boss = c.isAirborne();
        final float phase = c.getCurrent();
        // group(boss, 0) below supplies the end tick, so nothing is scheduled when there is no
        // group for this airborne state; a NaN phase also stops here.
        if (atk.groupCount(boss) <= 0 || Float.isNaN(phase)) {
            return;
        }
        final II1l e = c.getTracker();
        final int ord = ATTACK_KIND.ordinal();
        // end is the tick of the first group's do_. It times the impact cue and the late scattered
        // cues.
        final int end = atk.group(boss, 0).do_();
        // First point's fixedAt tick, or the windup start when there are no points, shifted by the
        // per-kind lead. For example, windup 40, no points and lead 10 give fire = -40 + 10 = -30.
        final int fire = (atk.pointCount() > 0 ? atk.point(0).fixedAt() : -atk.windup)
                + AttackMath.MARK_LEAD_TICKS[ord];
        // The loop stops this many ticks before end; for example, end 60 and close-mark 15 give
        // light = 45.
        final int light = end - AttackMath.CLOSE_MARK_TICKS[ord];
        final Vec3 anchor = c.getPoint(0);
        final Vec3 me = IIIlI.getCameraPos();

        // Sets the hearing range for the loop cue key before the loop starts; the scattered cue
        // key gets 24 further down.
        e.setRange(lI1l.constant$1(), 192f);
        // The loop plays from the windup start until light at volume 0.7, placed at the anchor
        // point.
        e.startLoop(lI1l.constant$2(), -atk.windup, light,
                0.7f, anchor);
        // Three non-spatial cues mark fire, light and end, independent of where the viewer stands.
        e.playNonSpatialAtProgress(fire, lI1l.constant$3(), 1f, 1f);
        e.playNonSpatialAtProgress(light, lI1l.constant$4(), 1f, 1f);
        e.playNonSpatialAtProgress(end, lI1l.constant$5(), 1f, 1f);

        // trans is zero when point 0 is not fixed. That disables both the skip test (the
        // findOffsetIndex loop runs zero times) and the nearest-first loop (limit becomes 0).
        // phaseNumber is clamped to at least 1.
        final int trans = c.isPointFixed(0)
                ? WaveAttack.placePoints(c.computeSeed(), Math.max(1, atk.phaseNumber), this.offsets) : 0;
        final double safeDist = WaveAttack.sizeFor(Math.max(1, atk.phaseNumber));
        e.setRange(lI1l.constant$6(), 24f);
        // Scattered cues around the viewer; those falling inside a found cell are skipped.
        for (int slot = 0; slot < 11; slot++) {
            // Slots 0 to 5 start at end - 43 plus 12 times their random value, slots 6 to 10 at
            // end - 26 plus 18 times theirs. The random indices 60 to 70, 80 to 90, 100 to 110 and
            // 120 to 130 never overlap, so time, angle, radius and pitch each draw from their own
            // values.
            final float t = slot < 6
                    ? end - 43 + 12 * c.randomAt(60 + slot)
                    : end - 26 + 18 * c.randomAt(60 + slot);
            final double ang = c.randomAt(80 + slot) * Math.PI * 2;
            // The radius is 2 plus 7 times the random value, measured from the viewer's horizontal
            // position.
            final double rad = 2.0 + 7.0 * c.randomAt(100 + slot);
            final double wx = me.x + Math.cos(ang) * rad;
            final double wz = me.z + Math.sin(ang) * rad;
            // A cue whose point lies within safeDist of any cell is dropped rather than moved.
            if (this.findOffsetIndex(anchor, wx, wz, trans, safeDist) >= 0) {
                continue;
            }
            // The height comes from the anchor, not the viewer, so cues sit at the attack's level;
            // pitch spreads from 0.85 upward by up to 0.3 times the random value.
            e.playAtProgressAt(t, lI1l.constant$7(),
                    0.8f, 0.85f + 0.3f * c.randomAt(120 + slot), new Vec3(wx, anchor.y, wz));
        }
        // Cues at the found cells, nearest to the viewer first, at most three.
        {
            // At most three picks, matching assigned and PITCH_SCALES; fewer when fewer cells were
            // placed.
            final int limit = Math.min(this.assigned.length, trans);
            for (int i = 0; i < limit; i++) {
                int best = -1;
                double bestD = Double.MAX_VALUE;
                // Linear scan over every cell, skipping those already in assigned[0..i). A strict
                // < keeps the lower index on ties.
                for (int s = 0; s < trans; s++) {
                    boolean used = false;
                    for (int j = 0; j < i; j++) {
                        used |= this.assigned[j] == s;
                    }
                    // Only horizontal distance counts; the y coordinates are ignored.
                    final double d = Math.hypot(anchor.x + this.offsets[s * 2] - me.x,
                            anchor.z + this.offsets[s * 2 + 1] - me.z);
                    if (!used && d < bestD) {
                        bestD = d;
                        best = s;
                    }
                }
                // Because i < trans, at least one cell is still unused, so any finite distance
                // beats MAX_VALUE and best is set before it is used as an index.
                this.assigned[i] = best;
                // The nearest cell plays at full volume and the others at 1/sqrt(trans); with
                // trans = 4 they play at 0.5.
                e.playAtProgressAt(fire, lI1l.constant$8(),
                        i == 0 ? 1f : (float) (1 / Math.sqrt(trans)), lI1l.PITCH_SCALES[i],
                        new Vec3(anchor.x + this.offsets[best * 2], anchor.y,
                                anchor.z + this.offsets[best * 2 + 1]));
            }
        }
        // The viewer's own cue is weaker while standing inside a found cell.
        final float bright = this.findOffsetIndex(anchor, me.x, me.z, trans, safeDist) >= 0
                ? 0.3f : 1f;
        // Played at the viewer's own position, so it follows the camera rather than the anchor.
        e.playAtProgressAt(end, lI1l.constant$9(), bright, 1f, me);

        // phase - end <= 6 holds for every phase up to six ticks past end, so isInRange(end)
        // decides the lower bound.
        if (c.isInRange(end) && phase - end <= 6f) {
            e.playDistanceSound(anchor, c.stateAt(0), 64f);
        }
    }

    /**
     * Pitch multipliers by pick order; there are three entries to match the length of assigned.
     */
    private static final float[] PITCH_SCALES = {1f, 0.96f, 1.04f};

    /**
     * Index of the first of the {@code offsets} cells lying within {@code radius} of
     * {@code (wx, wz)}, or -1 if there is none.
     */
    private int findOffsetIndex(final Vec3 anchor, final double wx, final double wz,
                                  final int offsets, final double radius) {
        // Returns the first match, not the nearest; both callers only test the result against
        // zero.
        for (int s = 0; s < offsets; s++) {
            // Reads the offsets field filled by renderBlast, not offsetsB.
            if (Math.hypot(anchor.x + this.offsets[s * 2] - wx,
                    anchor.z + this.offsets[s * 2 + 1] - wz) <= radius) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public void addScreenEffects(final IlIl c, final ScreenEffects out) {
        final MoveDefinition atk = c.getAttack();
        final boolean boss = c.isAirborne();
        final float phase = c.getCurrent();
        final int ord = ATTACK_KIND.ordinal();
        final int dur = AttackMath.HOLD_TICKS[ord];
        // start falls back to 0 when there are no groups, so the shake below can still be computed
        // before the early return.
        final int start = atk.groupCount(boss) > 0 ? atk.group(boss, 0).do_() : 0;
        // Fades in over the first 10 windup ticks, dips to 0.45 across the hold, then fades out
        // over 24 * 1.1 = 26.4 ticks. With windup 40 and phase -35, this is smoothstep at its
        // midpoint, 0.5, times 1 times 1.
        float visible = lI1l.curve(-atk.windup, -atk.windup + 10, phase)
                * (1f - 0.55f * lI1l.curve(start, start + dur, phase))
                * (1f - lI1l.curve(start + dur, start + dur + 24f * 1.1f, phase));
        if (visible > 0f) {
            // Shake is applied even when the shader passes are skipped below.
            out.applyEffect(AttackMath.HIT_SHAKE[ord] * visible);
        }
        if (atk.groupCount(boss) <= 0 || !c.isPointFixed(0)) {
            return;
        }
        // The cell offsets only change with the source, so they are cached per source.
        if (this.lastSource != c) {
            this.lastSource = c;
            this.count = WaveAttack.placePoints(c.computeSeed(), Math.max(1, atk.phaseNumber), this.offsetsB);
        }
        final int hidden = atk.pointCount() > 0 ? atk.point(0).fixedAt() : -atk.windup;
        final int stings = hidden + AttackMath.MARK_LEAD_TICKS[ord];
        final int tail = AttackMath.CLOSE_MARK_TICKS[ord];
        final float since = phase - start;
        // live already holds before start, when since is negative, so the first pass also runs
        // during windup. With dur 20 and fade 10 it ends when since reaches 74.
        final boolean live = since < dur + 44 + AttackMath.FADE_TICKS[ord];
        final boolean firing = since >= 0f && live;
        // Equivalent to !live, since firing implies live.
        if (!firing && !live) {
            return;
        }
        // True only during the first four ticks after start.
        final boolean fresh = since >= 0f && since < 4f;
        final Vec3 anchor = c.getPoint(0);
        final Vec3 me = IIIlI.getCameraPos();
        // The salt is split across two float slots by lowHalf and highHalf.
        final int ring = cyou.rimuru.mrityu.boss.attack.LayoutHash.seedSalt(c.computeSeed());
        final float rimuOneSafe = (float) WaveAttack.sizeFor(Math.max(1, atk.phaseNumber));
        final float[] trapVals = this.uniformsA.vals;
        // Cleared on every call because count can shrink when the source changes, and cells left
        // from a larger layout would otherwise still reach the shader.
        Arrays.fill(trapVals, 0f);
        // Positions are relative to the viewer.
        trapVals[0] = (float) (anchor.x - me.x);
        trapVals[1] = (float) (anchor.y - me.y);
        trapVals[2] = (float) (anchor.z - me.z);
        // Tick counts become seconds at 20 ticks per second; since = 30 gives 1.5.
        trapVals[4] = since / 20f;
        trapVals[5] = (phase - stings) / 20f;
        trapVals[6] = UniformBuffer.lowHalf(ring);
        trapVals[7] = UniformBuffer.highHalf(ring);
        trapVals[8] = lI1l.curve(hidden, hidden + 5f, phase);
        // The anchor's block corner relative to the viewer, as opposed to the exact anchor in
        // slots 0 to 2.
        trapVals[9] = (float) (Mth.floor(anchor.x) - me.x);
        trapVals[10] = (float) (Mth.floor(anchor.z) - me.z);
        // One vec4 per cell from slot 12 on, the per-cell values from slot 32 on.
        for (int s = 0; s < this.count; s++) {
            // Cell s occupies slots 12 + 4s to 15 + 4s: s = 0 fills 12 to 15 and s = 4 fills 28 to
            // 31. Its random value lands at 32 + s, so five cells fill 12 to 36 with no overlap.
            final int base = 12 + s * 4;
            trapVals[base] = (float) (anchor.x + this.offsetsB[s * 2] - me.x);
            trapVals[base + 1] = (float) (anchor.y - me.y);
            trapVals[base + 2] = (float) (anchor.z + this.offsetsB[s * 2 + 1] - me.z);
            trapVals[base + 3] = rimuOneSafe;
            trapVals[32 + s] = c.randomAt(40 + s);
        }
        final float[] trapPar = this.uniformsA.params;
        trapPar[0] = 1f;
        trapPar[1] = phase / 20f;
        trapPar[2] = c.randomAt(0);
        trapPar[3] = 1f;
        trapPar[4] = ord;                           // attack ordinal
        trapPar[5] = 1f;
        trapPar[6] = AttackMath.HIT_SHAKE[ord] * visible;
        // Rises over the 10 ticks after hidden and falls from start - tail to start + dur.
        trapPar[7] = 0.35f * lI1l.curve(hidden, hidden + 10f, phase)
                * (1f - lI1l.curve(start - tail, start + dur, phase));
        // Durations are passed in seconds, like the times in vals.
        trapPar[8] = dur / 20f;
        trapPar[9] = 2.2f;
        trapPar[10] = AttackMath.FADE_TICKS[ord] / 20f;
        trapPar[11] = tail / 20f;
        trapPar[12] = 16f;
        trapPar[13] = 24f;
        trapPar[14] = 9f;
        trapPar[15] = this.count;                   // number of cells

        // The second query shares every value of the first except these three.
        System.arraycopy(trapPar, 0, this.uniformsB.params, 0, trapPar.length);
        System.arraycopy(trapVals, 0, this.uniformsB.vals, 0, trapVals.length);
        // The second block differs only here: 2 instead of 1 at [5], 30 instead of 16 at [12], 48
        // instead of 24 at [13].
        this.uniformsB.params[5] = 2f;
        this.uniformsB.params[12] = 30f;
        this.uniformsB.params[13] = 48f;

        // The first pass runs through the whole live window, windup included. The second runs only
        // from start onward, and they differ in the boolean flag as well as the uniforms.
        if (live) {
            out.addScaledPass(lI1l.constant$10(),
                    lI1l.ATTACK_KIND, fresh, true, this.uniformsA);
        }
        if (firing) {
            out.addScaledPass(lI1l.constant$11(),
                    lI1l.ATTACK_KIND, fresh, false, this.uniformsB);
        }
    }

    /** Easing of {@code phase} over {@code [begin, end]}. */
    private static float curve(final float begin, final float end, final float phase) {
        // 0 at or before begin, 1 at or after end, a smooth rise in between.
        return (float) AttackMath.smoothstep(begin, end, phase);
    }

    @Override
    public void drawIcon(final IconCanvas b, final int seq) {
        // Three vertical strokes of different lengths, a thicker horizontal bar at y = 0.5 and a
        // small circle, in coordinates within about -1 to 1.
        b.setColor(seq);
        b.line(-0.60f, -0.95f, -0.60f, -0.05f, 0.06f);
        b.line(0.00f, -0.70f, 0.00f, 0.15f, 0.06f);
        b.line(0.60f, -0.90f, 0.60f, -0.10f, 0.06f);
        b.line(-0.95f, 0.50f, 0.95f, 0.50f, 0.08f);
        b.circle(0.25f, 0.68f, 0.20f, 0.06f);
    }

    @Override
    public int iconSize() {
        // Equals 24.
        return 0b11000;
    }

    // Decodes the class's string constants; reached only through a method handle.
    private static Object vjn(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
        // The key mixes the hash of the lookup class's name with the constant's name and a fixed
        // value, so identical encoded text yields different results per class and name.
        int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8d648246;
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // A linear congruential step per character; each character is XORed with the key's
            // upper 16 bits.
            key = key * 1103515245 + 12345;
            cs[i] ^= key >>> 16;
        }
        if (type == long.class) {
            // A long is read from the first four characters, high to low; an int from the first
            // two; any other type gets the whole string, interned.
            return ((long)cs[0] << 48) | ((long)cs[1] << 32) | ((long)cs[2] << 16) | (cs[3] & 0xFFFFL);
        }
        if (type == int.class) {
            return (cs[0] << 16) | (cs[1] & 0xFFFF);
        }
        return new String(cs).intern();
    }

    private static String constant$0() {
        // Cell 0 is resolved at most once: keep installs the result or the LinkageError. A failure
        // is therefore rethrown by get on every later call rather than retried.
        Linkage$ linkage$ = Linkage$.cells.get(0);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(0, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(0, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static MethodHandle handle$0() {
        // The method handle is cached in cell 1 and shared by every outer-class constant.
        Linkage$ linkage$ = Linkage$.cells.get(1);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(lI1l.class, "", lI1l.type$0()), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(1, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into a matching LinkageError so they can be
                // stored and rethrown like the others.
                linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType type$0() {
        // Matches the signature of vjn: Lookup, name, requested type and encoded text, returning
        // Object.
        return MethodType.methodType(Object.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
    }

    private static String constant$1() {
        // Same pattern as constant$0. The outer class uses cells 0 to 12 and UniformBlock uses 13
        // to 18, which accounts for all 19 cells.
        Linkage$ linkage$ = Linkage$.cells.get(2);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(2, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(2, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$2() {
        // Cell 3 holds the key for the loop started in renderBlast.
        Linkage$ linkage$ = Linkage$.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(3, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$3() {
        Linkage$ linkage$ = Linkage$.cells.get(4);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(4, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(4, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$4() {
        Linkage$ linkage$ = Linkage$.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(5, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(5, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$5() {
        Linkage$ linkage$ = Linkage$.cells.get(6);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(6, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(6, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$6() {
        Linkage$ linkage$ = Linkage$.cells.get(7);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(7, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(7, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$7() {
        Linkage$ linkage$ = Linkage$.cells.get(8);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(8, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(8, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$8() {
        // Cell 9 holds the key for the nearest-cell cues.
        Linkage$ linkage$ = Linkage$.cells.get(9);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(9, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(9, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$9() {
        Linkage$ linkage$ = Linkage$.cells.get(10);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(10, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(10, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$10() {
        // Cell 11 names the pass that runs over the whole live window.
        Linkage$ linkage$ = Linkage$.cells.get(11);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(11, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(11, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    private static String constant$11() {
        Linkage$ linkage$ = Linkage$.cells.get(12);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(12, Linkage$.constant(lI1l.handle$0(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(12, null, linkageError);
            }
        }
        return (String)linkage$.get();
    }

    // Shader values, pushed as four vec4s plus one vec4 array.
    private static final class UniformBlock implements Consumer {

        /**
         * Sixteen floats, pushed by apply as four vec4s in order: [0..3], [4..7], [8..11],
         * [12..15].
         */
        final float[] params = new float[16];
        /**
         * Sixty-four floats, which is sixteen vec4s: slots 0 to 11 hold general values, 12 to 31
         * the cells and 32 onward the per-cell values.
         */
        final float[] vals = new float[64];

        public void apply(Uniforms uniforms) {
            uniforms.f4(constant$12(), params[0], params[1], params[2], params[3]);
            uniforms.f4(constant$13(), params[4], params[5], params[6], params[7]);
            uniforms.f4(constant$14(), params[8], params[9], params[10], params[11]);
            uniforms.f4(constant$15(), params[12], params[13], params[14], params[15]);
            uniforms.vec4s(constant$16(), vals);
        }

        @Override
        public void accept(Object object) {
            this.apply((Uniforms)object);
        }

        // Decodes the nested class's string constants; reached only through a method handle.
        private static Object TRH(MethodHandles.Lookup caller, String name, Class<?> type, String encoded) {
            // Same scheme as vjn but with its own fixed value, so keys differ from those of the
            // outer class.
            int key = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x9e44e940;
            char[] cs = encoded.toCharArray();
            for (int i = 0; i < cs.length; i++) {
                key = key * 1103515245 + 12345;
                cs[i] ^= key >>> 16;
            }
            if (type == long.class) {
                return ((long)cs[0] << 48) | ((long)cs[1] << 32) | ((long)cs[2] << 16) | (cs[3] & 0xFFFFL);
            }
            if (type == int.class) {
                return (cs[0] << 16) | (cs[1] & 0xFFFF);
            }
            return new String(cs).intern();
        }

        private static String constant$12() {
            // Cell 13 is the first of UniformBlock's cells.
            Linkage$ linkage$ = Linkage$.cells.get(13);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(13, Linkage$.constant(lI1l.UniformBlock.handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(13, null, linkageError);
                }
            }
            return (String)linkage$.get();
        }

        private static MethodHandle handle$1() {
            // Looks the handle up on UniformBlock, not on the outer class, and caches it in cell
            // 14.
            Linkage$ linkage$ = Linkage$.cells.get(14);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(14, MethodHandles.lookup().findStatic(lI1l.UniformBlock.class, "", lI1l.UniformBlock.type$1()), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(14, null, linkageError);
                }
                catch (ReflectiveOperationException reflectiveOperationException) {
                    linkage$ = Linkage$.keep(14, null, Linkage$.failure(reflectiveOperationException));
                }
            }
            return (MethodHandle)linkage$.get();
        }

        private static MethodType type$1() {
            return MethodType.methodType(Object.class, (Class<?>[])new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
        }

        private static String constant$13() {
            Linkage$ linkage$ = Linkage$.cells.get(15);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(15, Linkage$.constant(lI1l.UniformBlock.handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(15, null, linkageError);
                }
            }
            return (String)linkage$.get();
        }

        private static String constant$14() {
            Linkage$ linkage$ = Linkage$.cells.get(16);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(16, Linkage$.constant(lI1l.UniformBlock.handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(16, null, linkageError);
                }
            }
            return (String)linkage$.get();
        }

        private static String constant$15() {
            Linkage$ linkage$ = Linkage$.cells.get(17);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(17, Linkage$.constant(lI1l.UniformBlock.handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(17, null, linkageError);
                }
            }
            return (String)linkage$.get();
        }

        private static String constant$16() {
            Linkage$ linkage$ = Linkage$.cells.get(18);
            if (linkage$ == null) {
                try {
                    linkage$ = Linkage$.keep(18, Linkage$.constant(lI1l.UniformBlock.handle$1(), MethodHandles.lookup(), "", String.class, ""), null);
                }
                catch (LinkageError linkageError) {
                    linkage$ = Linkage$.keep(18, null, linkageError);
                }
            }
            return (String)linkage$.get();
        }
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it.
     */
    private static final class Linkage$ {

        /**
         * Nineteen slots, one per constant or handle across both classes.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(19);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage$ keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs only into an empty slot, and the method returns whatever the
            // slot then holds, so threads racing on the same index all end up with the first
            // stored entry.
            cells.compareAndSet(n, null, new Linkage$(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored error is rethrown as the same instance on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the handle, requires a CallSite whose target type equals the third argument,
         * lets Errors through unchanged and wraps any other throwable in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)obj).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Rejects handles that take fewer than two parameters or whose first parameter is
                // not a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in the third argument acts as a checked
                // conversion. A result of the wrong type raises ClassCastException, which the
                // catch below wraps in BootstrapMethodError.
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError and is replaced by the more specific error
            // for access, method and field failures. The cause is the original exception's cause
            // if it has one, otherwise the exception itself.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The cast to X is unchecked and erased, so any throwable, checked ones included, leaves
         * without being declared; the method never returns normally.
         */
        static <X extends Throwable> RuntimeException pass(Throwable throwable) throws X {
            throw (X) throwable;
        }
    }
}
