/*
 * Draws one boss attack in two layers. In the world, drawTelegraph spawns seeded particle bursts
 * at fixed points and at an anchor offset from the caster, and it schedules sound cues on the
 * tracker. On the HUD, do__6 draws a timed flare: haze, glows, a ring, bars sliding in from the
 * screen edges and a GPU name typed out letter by letter. Both sides gate every effect on a
 * progress value: s.getCurrent() and isInRange for the world, A for the HUD. Seed offsets, cue
 * names and the label text come from Linkage slots that are each filled once through KWa and then
 * cached, whether they hold a value or an error.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.client.boss.Illl;
import cyou.rimuru.rimulib.client.render.GpuName;
import cyou.rimuru.rimulib.client.text.HudType;
import cyou.rimuru.rimulib.client.text.Overlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3f;

/**
 * Per-instance methods read all their state from the IlIl argument; only the caption text is
 * static and shared by every call.
 */
public final class IlIIl implements AttackRenderer {
    private static final float LEAD_IN = 6f;
    private static final float PHASE_LENGTH = 7f;
    private static final float RING_SIZE = 12f;

    /** GPU name shown in the caption, fetched once. */
    private static String text;

    /**
     * Converts the local offset (0, 8, 9.5) through the caster pose into world space;
     * drawTelegraph uses it for both large bursts, and converts it back with toFrame for the sound
     * positions.
     */
    private static Vec3 anchor(IlIl s) {
        return s.getTransform().pose.toWorld(0.0, 8.0, 9.5);
    }

    @Override
    public void drawTelegraph(IlIl s) {
        // Past progress 260 nothing is spawned or scheduled, which is 30 after the last cue at
        // 230.
        if (s.getCurrent() > 260.0f) return;
        Vec3 anchor = anchor(s);
        // At most 12 points get bursts even if pointCount is larger; point i is gated by
        // isInRange(2 + i), so the thresholds step by one from 2 for point 0 to 13 for point 11,
        // and adding i to the seed gives each point its own pattern.
        int count = Math.min(12, s.pointCount());
        for (int i = 0; i < count; i++) {
            if (!s.isPointFixed(i) || !s.isInRange(2.0f + i)) continue;
            Vec3 at = s.getPoint(i).add(0.0, 1.2, 0.0);
            s.getTimeline().addSeededBurst(at, 10, new Vector3f(0.0f, 1.0f, 0.0f), 70.0f, 0.2f, 12.0f, 0.18f, -2713043, ParticleBursts.ParticleKind.new_, EffectRenderState.TRANSLUCENT, s.computeSeed() + i);
        }
        // The two anchor bursts use thresholds 30 and 230, the same progress values as the second
        // and last sound cues below, and separate constant seed offsets so their patterns differ.
        if (s.isInRange(30.0f)) {
            s.getTimeline().addSeededBurst(anchor, 40, new Vector3f(0.0f, 1.0f, 0.0f), 180.0f, 0.45f, 16.0f, 0.26f, -1777712, ParticleBursts.ParticleKind.new_, EffectRenderState.TRANSLUCENT, s.computeSeed() + constantLong0());
        }
        if (s.isInRange(230.0f)) {
            s.getTimeline().addSeededBurst(anchor, 60, new Vector3f(0.0f, 1.0f, 0.0f), 180.0f, 0.7f, 20.0f, 0.3f, -2713043, ParticleBursts.ParticleKind.new_, EffectRenderState.TRANSLUCENT, s.computeSeed() + constantLong1());
        }
        Vec3 localAnchor = s.getTransform().toFrame(anchor);
        // The cues at 0, 30 and 230 play at the anchor in the transform's frame, and the loop
        // started between them spans 30 to 230.
        s.getTracker().playAtProgressAtPosition(0.0f, constantString2(), 1.4f, 1.0f, localAnchor);
        s.getTracker().playAtProgressAtPosition(30.0f, constantString3(), 1.8f, 1.0f, localAnchor);
        s.getTracker().startLoop(constantString4(), 30.0f, 230.0f, 0.8f);
        s.getTracker().playAtProgressAtPosition(230.0f, constantString5(), 1.6f, 1.0f, localAnchor);
    }

    /** The cast flare adds no screen effects of its own; its overlay is {@link #do__6}. */
    @Override
    public void addScreenEffects(IlIl s, ScreenEffects out) {
    }

    @Override
    public void drawIcon(IconCanvas m, int u) {
        m.setColor(u);
        // The glyph is a six-sided polygon (extra arguments 0.5236, about π/6, and 0.1), three
        // spokes from the origin to points about 0.55 away and roughly 120° apart, and two thicker
        // vertical bars at x = ±0.95.
        float gx = 0.0f, gy = 0.0f, gz = 0.55f, len = 0.55f;
        m.polygon(gx, gy, gz, 6, 0.5236f, 0.1f);
        m.line(gx, gy, 0.0f, len, 0.1f);
        m.line(gx, gy, -0.48f, -0.27f, 0.1f);
        m.line(gx, gy, 0.48f, -0.27f, 0.1f);
        m.line(-0.95f, -0.6f, -0.95f, 0.6f, 0.16f);
        m.line(0.95f, -0.6f, 0.95f, 0.6f, 0.16f);
    }

    /**
     * 2-D cast flare overlay; draws nothing outside ticks 0..37.
     */
    public static void do__6(GuiGraphicsExtractor g, float A) {
        if (A < 0.0f || A > 37.0f) return;
        if (text == null) text = GpuName.local();
        // Work below is in scaled units: ssw and ssh are the GUI size divided by s, and the pose
        // is scaled by s before drawing, so these coordinates map back to GUI pixels.
        float s = Illl.hudScale(g);
        float ssw = g.guiWidth() / s, ssh = g.guiHeight() / s;
        /* HoL progress: the flare fades out over its last 7 ticks. */
        float hol = Easing.curve(0, (A - 30.0f) / 7.0f);
        // hol2 is the remaining opacity and is multiplied into nearly every alpha, so the whole
        // overlay fades together.
        float hol2 = 1.0f - hol;
        // c grows by 1 for every 20 units of A and sets the rotation and animation rates of the
        // strip, glows and ring.
        float c = A / 20.0f;
        /* Frame centre at 42% down the screen. */
        float cx = Math.round(ssw * 0.5f), cy = Math.round(ssh * 0.42f);
        // tt counts from the end of the 6-tick lead-in. While A is below 6, only haze and pulse
        // ramp with mx; afterwards the flash decays to 0 at tt = 4 (A = 10) and the haze at tt = 6
        // (A = 12), and the pulse drops from 1 to 0.3.
        float tt = A - LEAD_IN;
        float mx = Easing.smoothStep(A / 6.0f);
        if (tt < 0.0f) {
            II1II.addHaze(0.6f * mx);
            II1II.addPulse(mx);
        } else {
            II1II.addFlash(0.45f * Math.max(0.0f, 1.0f - tt / 4.0f) * hol2);
            II1II.addHaze(Math.max(0.0f, 0.6f - tt / 10.0f) * hol2);
            II1II.addPulse((tt < 6.0f ? 1.0f : 0.3f) * hol2);
        }
        float bloom = Easing.curve(2, tt / 3.0f);
        float wide = Easing.curve(2, tt / 4.0f) * (1.0f - hol);
        float gap = Easing.smoothStep((tt - 3.0f) / 2.0f);
        // trackY places the top of the 24-unit band 12 units above 84% of the scaled height, so
        // the band is centred there; gx0 centres the 62%-wide gauge on cx.
        float trackY = Math.round(ssh * 0.84f) - 12.0f;
        float gwid = Math.round(ssw * 0.62f);
        float gx0 = Math.round(cx - gwid / 2.0f);
        Matrix3x2fStack pose = g.pose();
        // The scale is pushed before the try and popped in finally, so the early return at tt < 0,
        // or any exception, still restores the pose.
        pose.pushMatrix();
        pose.scale(s, s);
        try {
            Illl.blitStrip(g, 0.0f, 0.0f, ssw, ssh,
                (tt < 0.0f ? 0.25f * mx : 0.30f + 0.32f * bloom) * hol2,
                0.05f + c * 0.004f, hol2);
            // Before the lead-in ends the radius shrinks as mx rises: with mx at 0 it is
            // round(81.2) = 81, and with mx at 1 it is 58, the value kept from then on.
            float inR = Math.round(58.0f * (tt < 0.0f ? 1.4f - 0.4f * mx : 1.0f));
            float inA = hol2 * (tt < 0.0f ? mx : 1.0f);
            // The rate argument divides 12·c by the circumference 2π·inR; the outer ring below
            // uses the same form for radius 36 (2π·36 = 226.19467) with the sign flipped.
            Illl.blitGlow(g, cx, cy, inR, c * 12.0f / (6.2831855f * inR),
                0.0f, 3, 0, inA);

            // Only the strip and inner glow are drawn before the lead-in ends; the finally block
            // still pops the pose.
            if (tt < 0.0f) return;

            // Counter-rotating outer ring.
            Illl.blitGlow(g, cx, cy, 36.0f,
                -c * 12.0f / 226.19467f,
                1.0f - hol, 5, 0, inA * Easing.smoothStep(tt / 2.0f));
            Illl.blitRing(g, cx, cy, 19.0f, 0.6f * Easing.smoothStep(tt / 3.0f), 0.2f + c * 0.05f, 2, hol2);
            II1II.glow(g, cx, cy, 2.0f, 1.0f * hol2);

            /* ---- Bars sliding in from both screen edges ---- */
            float capWide = Math.round(ssw * 0.50f * wide);
            if (capWide >= 1.0f) {
                Illl.blitSoftEdge(g, 0.0f, trackY, capWide, 24.0f, 48, 0, 0.0f, 1.0f, hol2);
                Illl.blitSoftEdge(g, ssw - capWide, trackY, capWide, 24.0f, 48, 0, 0.0f, 1.0f, hol2);
                float nt1 = 1.0f;
                Illl.blitSoftEdge(g, 0.0f, trackY - 3.0f, capWide, 3.0f, 32, 0, 0.0f, nt1, hol2);
                Illl.blitSoftEdge(g, ssw - capWide, trackY - 3.0f, capWide, 3.0f, 32, 0, 0.0f, nt1, hol2);
                Illl.blitSoftEdge(g, 0.0f, trackY + 24.0f, capWide, 3.0f, 32, 0, 0.0f, nt1, hol2);
                Illl.blitSoftEdge(g, ssw - capWide, trackY + 24.0f, capWide, 3.0f, 32, 0, 0.0f, nt1, hol2);
            } /* capWide */

            if (gap > 0.0f) {
                float ga = hol2 * gap;
                float gcy = trackY + 3.0f;
                // With gh = 18 the margin hh is 3, so the fill spans trackY + 3 to trackY + 21.
                // The 4-wide end frames just outside gx0 and gx0 + gwid start at trackY + 2 with
                // height 24 - 6 + 2 = 20, one unit past the fill at top and bottom.
                float gh = 18.0f, hh = (24.0f - gh) / 2.0f;
                Illl.blitSoftEdge(g, gx0, gcy, gwid, gh, 0, 8, 0.0f, gap, ga);
                Illl.drawFrame(g, gx0 - 4.0f, trackY + hh - 1.0f,
                                 4.0f, 24.0f - 2.0f * hh + 2.0f, ga);
                Illl.drawFrame(g, gx0 + gwid, trackY + hh - 1.0f,
                                 4.0f, 24.0f - 2.0f * hh + 2.0f, ga);
            }
        } finally {
            pose.popMatrix();
        }
        /* Typewriter reveal of the GPU name, three letters per tick. */
        if (gap > 0.0f && !text.isEmpty()) {
            float na = hol2 * gap;
            float nshown = tt - 3.0f;
            // At A = 10, tt = 4 and nshown = 1, so (int)(1 * 3) + 1 = 4 characters show; the clamp
            // keeps prefix between 0 and the text length, so substring stays in bounds.
            int prefix = Math.max(0, Math.min(text.length(), (int) (nshown * 3.0f) + 1));
            /* Text is laid out against a 710-unit design height. */
            float tsc = s * 710.0f / g.guiHeight();
            float ncx = cx * tsc;
            Overlay.begin(g);
            try {
                float maxW = (gwid - 12.0f) * tsc;
                // The text size is the smaller of 2.4 and the size at which the unit-size width
                // fits gwid minus 12; Math.max(1, ...) avoids dividing by a zero width. ntw
                // measures the full string, not the prefix, so the centred position stays fixed
                // while letters appear.
                float nts = Math.min(2.4f, maxW
                    / Math.max(1.0f, HudType.width(g, HudType.Face.DISPLAY, text, 1.0f, 0.6f)));
                float ntw = HudType.width(g, HudType.Face.DISPLAY,
                    text, nts, nts * 0.6f);
                float nty = (trackY + 13.0f) * tsc;
                Illl.drawEdgedText(g, HudType.Face.DISPLAY, text.substring(0, prefix),
                    ncx - ntw / 2.0f, nty, 0.0f, nts, nts * 0.6f, 0xFFFAF0, na);
                // thaw becomes positive one unit of nshown after the last letter is due. For a
                // 9-letter name, 9 / 3.0 = 3, so the label starts once nshown exceeds 4 (A above
                // 13); its alpha follows smoothStep(thaw / 1.2).
                float thaw = nshown - text.length() / 3.0f - 1.0f;
                if (thaw > 0.0f) {
                    Illl.drawEdgedText(g, HudType.Face.LABEL,
                        constantString6(), ncx, (trackY + 19.0f) * tsc, 0.5f, 1.4f, 1.4f,
                        0xF0C860, na * Easing.smoothStep(thaw / 1.2f));
                }
            } finally {
                // Overlay.end runs in finally, so it always pairs with begin, even if text drawing
                // throws.
                Overlay.end(g);
            }
        }
    } /* do__6 */

    @Override
    public int iconSize() {
        return 12;
    }

    /** Bootstrap that decodes this class's constants. */
    private static Object KWa(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The seed mixes the class name and the requested name; ^ binds looser than +, so the XOR
        // applies to the sum. Each char is then XORed with the top 16 bits of the next linear
        // congruential step, and the compound assignment keeps only the low 16 bits.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x2fb19186;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= seed >>> 16;
        }
        // A long is packed big-endian from the first four chars and an int from the first two; any
        // other type is returned as an interned String.
        if (type == long.class) return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }

    /**
     * Eight shared slots each hold one outcome, a value or an error: slot 1 holds the bootstrap
     * handle and the others hold one constant each.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only fills an empty slot, so when threads race, the first stored result
         * wins and every caller returns that same cell.
         */
        static Linkage keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new Linkage(value, error)); return cells.get(slot); }
        /**
         * A stored error is rethrown on every call, so a failed constant fails the same way each
         * time instead of being recomputed.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(java.lang.invoke.MethodHandle boot, Object... args) {
            try { Object r = boot.invokeWithArguments(args);
                if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return r;
            } catch (Error linkage) { throw linkage; }
            catch (Throwable other) { throw new BootstrapMethodError(other); }
        }
        static Object constant(java.lang.invoke.MethodHandle boot, Object... args) {
            try {
                // A bootstrap whose first parameter is not a Lookup is rejected. The identity
                // handle on args[2] then casts or unboxes the result to the requested type. Any
                // non-Error failure is wrapped in BootstrapMethodError.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error linkage) { throw linkage; }
            catch (Throwable other) { throw new BootstrapMethodError(other); }
        }
        static LinkageError failure(ReflectiveOperationException reflective) {
            // An existing LinkageError cause is returned as is; otherwise the reflective exception
            // maps to the matching error (IllegalAccessError, NoSuchMethodError, NoSuchFieldError,
            // else IncompatibleClassChangeError) with the cause attached.
            if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            LinkageError out = new IncompatibleClassChangeError(reflective.getMessage()); if (reflective instanceof IllegalAccessException) out = new IllegalAccessError(reflective.getMessage()); if (reflective instanceof NoSuchMethodException) out = new NoSuchMethodError(reflective.getMessage()); if (reflective instanceof NoSuchFieldException) out = new NoSuchFieldError(reflective.getMessage()); out.initCause(reflective.getCause() == null ? reflective : reflective.getCause()); return out;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable linkage) throws T { throw (T) linkage; }
    }

    /**
     * Fills slot 0 on first use; a LinkageError is cached in the slot as well, so later calls
     * rethrow it through get.
     */
    private static long constantLong0() {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try { cell = Linkage.keep(0, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",long.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(0, null, linkage); }
        }
        return (long) cell.get();
    }
    /**
     * Slot 1 caches the handle for KWa's type; reflective failures are turned into LinkageErrors
     * by failure before they are cached.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try { cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IlIIl.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException failed) { cell = Linkage.keep(1, null, Linkage.failure(failed)); }
            catch (LinkageError linkage) { cell = Linkage.keep(1, null, linkage); }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }
    /**
     * The type (Lookup, String, Class, String) returning Object matches KWa's parameters.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,Class.class,String.class}; return java.lang.invoke.MethodType.methodType(Object.class, params);
    }
    /**
     * Same pattern as constantLong0 using slot 2; the string accessors below use slots 3 through 7
     * in order.
     */
    private static long constantLong1() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try { cell = Linkage.keep(2, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",long.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(2, null, linkage); }
        }
        return (long) cell.get();
    }
    private static String constantString2() {

        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try { cell = Linkage.keep(3, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",String.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(3, null, linkage); }
        }
        return (String) cell.get();

    }

    private static String constantString3() {

        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try { cell = Linkage.keep(4, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",String.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(4, null, linkage); }
        }
        return (String) cell.get();

    }

    private static String constantString4() {

        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try { cell = Linkage.keep(5, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",String.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(5, null, linkage); }
        }
        return (String) cell.get();

    }

    private static String constantString5() {

        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try { cell = Linkage.keep(6, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",String.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(6, null, linkage); }
        }
        return (String) cell.get();

    }

    /**
     * Slot 7 holds the label drawn beneath the name once thaw turns positive.
     */
    private static String constantString6() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try { cell = Linkage.keep(7, Linkage.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",String.class, ""), null); }
            catch (LinkageError linkage) { cell = Linkage.keep(7, null, linkage); }
        }
        return (String) cell.get();
    }

}
