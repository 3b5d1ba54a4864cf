/*
 * Animates HUD values over real frame time: frameDelta turns the client's real-time tick delta
 * into clamped seconds, and every spring steps by it through the same closed-form
 * critically-damped update. Spring smooths one float, ColorSpring runs four Springs over the ARGB
 * channels with one shared delta, and RollingDigits keeps per-column spring state across frames to
 * draw an odometer-style number. Each RollingDigits instance must be drawn every frame so its
 * columns, width spring and change timestamps advance. Some of its constant strings and one long
 * are produced lazily by B through the Linkage cells, each resolved once and then cached, failures
 * included.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Springy motion primitives for HUD elements.
 *
 * <p>A {@link Spring} is a critically-damped spring tuned only by a time scale; a
 * {@link ColorSpring} runs one per ARGB channel. Steps are driven by the real frame
 * delta ({@link #frameDelta()}), so animation speed does not depend on frame rate.</p>
 */
public final class HudMotion {

    /** Upper bound on the per-frame delta. */
    private static final float MAX_DELTA = 0.1F;

    private HudMotion() {
    }

    /**
     * Real time since the last frame (delta ticks times 0.05): the shared step size for every
     * spring. Clamped so a frame hitch can't fling a spring past its target.
     */
    public static float frameDelta() {
        // A tick is 1/20 s, so 0.05 converts ticks to seconds: at 60 fps the tracker reports about
        // 0.333 ticks, giving 0.0167 s, while a 2 s stall (40 ticks) would give 2.0 and is clamped
        // to 0.1.
        return Mth.clamp(Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks() * 0.05F, 0.0F, MAX_DELTA);
    }

    /**
     * A single critically-damped spring, tuned only by its time scale.
     */
    public static final class Spring {

        /** Stiffness numerator; divided by the time scale. */
        private static final float SETTLE_FACTOR = 1.6783F;

        /**
         * Per-second rate used both in the pull toward the target and in the exponential decay;
         * settleTime 0.08 gives about 20.98.
         */
        private final float stiffness;

        /**
         * Public so callers can read or nudge the state directly; step keeps using whatever is
         * stored here.
         */
        public float value;
        public float velocity;

        /**
         * False until the first step or reset, which makes the first step snap instead of sweeping
         * in from 0.
         */
        private boolean initialized;

        private float pending = -1.0F;

        /**
         * @param settleTime the spring's time scale; smaller is snappier, clamped to at least 0.001
         */
        public Spring(float settleTime) {
            // The floor keeps a zero or negative settleTime from dividing by zero or giving a
            // negative rate; 0 becomes 0.001, for a stiffness of 1678.3.
            this.stiffness = SETTLE_FACTOR / Math.max(settleTime, 0.001F);
        }

        /** Advances one frame toward {@code target}; see {@link #step(float, float)}. */
        public float step(float target) {
            return step(target, HudMotion.frameDelta());
        }

        /**
         * Advances by {@code dt} toward {@code target}. The first call after construction or
         * {@link #clear()} snaps to {@code target} with no velocity.
         */
        public float step(float target, float dt) {
            if (!initialized) {
                reset(target);
                return value;
            }
            // Works in the offset from the target, then applies the exact solution of a critically
            // damped spring over dt, x(t) = (x0 + (v0 + k x0) t) e^(-k t), so a large dt cannot
            // make it oscillate or blow up. Example: value 0, target 1, velocity 0, stiffness 10,
            // dt 0.1 gives temp -10, decay 0.368, value 0.264 and velocity 3.68.
            float diff = value - target;
            float temp = velocity + diff * stiffness;
            float decay = (float) Math.exp(-stiffness * dt);
            value = target + (diff + temp * dt) * decay;
            // Velocity is the time derivative of the same closed form, so the next frame carries
            // on from this one without a jump.
            velocity = (velocity - temp * stiffness * dt) * decay;

            // Once both offset and speed are negligible the spring lands exactly on the target, so
            // later frames return it unchanged instead of creeping forever.
            if (Math.abs(value - target) < 1.0e-4F && Math.abs(velocity) < 1.0e-3F) {
                value = target;
                velocity = 0.0F;
            }
            return value;
        }

        /** Snaps to {@code target} with no velocity and marks the spring initialized. */
        public void reset(float target) {
            this.value = target;
            this.velocity = 0.0F;
            this.initialized = true;
        }

        /** Whether the spring has been seeded yet. */
        public boolean isInitialized() {
            return initialized;
        }

        /** Forgets any progress without disturbing the stiffness; the next step snaps. */
        public void clear() {
            // value is left as it was, but it is overwritten by the snap on the next step.
            this.initialized = false;
            this.velocity = 0.0F;
        }
    }

    /**
     * Four {@link Spring}s, one per ARGB channel, so colours cross-fade instead of jumping.
     */
    public static final class ColorSpring {

        private final Spring red;
        private final Spring green;
        private final Spring blue;
        private final Spring alpha;

        /**
         * @param settleTime the time scale of each channel's spring
         */
        public ColorSpring(float settleTime) {
            this.red = new Spring(settleTime);
            this.green = new Spring(settleTime);
            this.blue = new Spring(settleTime);
            this.alpha = new Spring(settleTime);
        }

        /**
         * Advances every channel one frame toward {@code argb}; the first call snaps.
         *
         * @return the smoothed color
         */
        public int step(int argb) {
            // One delta is read and passed to all four channels so they advance by the same amount
            // and stay in step.
            float dt = HudMotion.frameDelta();
            // The unsigned shift pulls alpha out of the top byte without sign extension; for
            // 0x80FF0000 the targets are alpha 128, red 255, green 0, blue 0. Each channel is
            // rounded and clamped back to 0..255, because a spring carrying velocity can pass its
            // target, before being repacked in alpha, red, green, blue order.
            return ARGB.color(
                    Mth.clamp(Math.round(this.alpha.step(argb >>> 24, dt)), 0, 255),
                    Mth.clamp(Math.round(this.red.step(argb >> 16 & 0xFF, dt)), 0, 255),
                    Mth.clamp(Math.round(this.green.step(argb >> 8 & 0xFF, dt)), 0, 255),
                    Mth.clamp(Math.round(this.blue.step(argb & 0xFF, dt)), 0, 255));
        }
    }

    /**
     * A rolling-counter number readout. Each decimal place is a column that springs toward its
     * digit, rolling downward when the value shrinks and upward when it grows. Digits are laid
     * out right to left in fixed cells, grouped in threes, and at most {@value #DIGITS} places
     * are shown. A digit that just changed is tinted with the fresh colour, which fades back
     * to the normal colour over {@value #FADE_MS} ms.
     */
    public static final class RollingDigits {

        /** Number of tracked columns; also the cap on drawn digits. */
        private static final int DIGITS = 77;

        /** Time scale of the width spring. */
        private static final float WIDTH_SETTLE = 0.08F;

        /** Millis a freshly-changed digit takes to fade from the fresh colour to the normal one. */
        private static final float FADE_MS = 450.0F;

        /**
         * Per-column roll position in [0, 10), where 3.4 means 40% of the way from 3 to 4; column
         * 0 is the ones place.
         */
        private final float[] digitPos = new float[DIGITS];
        /**
         * Per-column roll velocity, carried across frames like Spring.velocity.
         */
        private final float[] digitVel = new float[DIGITS];
        /**
         * Digit each column showed last frame, compared every frame to detect changes.
         */
        private final int[] lastDigit = new int[DIGITS];
        /**
         * Millis timestamp per column from Util.getMillis, set when its digit changes and used for
         * the fresh-colour fade.
         */
        private final long[] changedAt = new long[DIGITS];

        /** The value last drawn, or null before the first draw. */
        private BigInteger value;
        /** Decimal text of {@link #value}. */
        private String text = constantString0();
        /**
         * Smooths the overall readout width returned to callers; it snaps on its first step, so
         * the first reported width is exact.
         */
        private final Spring widthSpring = new Spring(WIDTH_SETTLE);

        /**
         * Kept raw and turned into a rate on each draw, with the same formula Spring uses for
         * stiffness.
         */
        private final float settleTime;

        /**
         * @param settleTime time scale of each digit's roll
         */
        public RollingDigits(float settleTime) {
            this.settleTime = settleTime;
        }

        /**
         * Draws the value with its right edge at {@code right}, animating any digit that changed
         * since the last frame. A negative {@code value} shows 0. The first call snaps instead of
         * rolling up from 0.
         *
         * @return the smoothed width of the readout
         */
        public float draw(GuiGraphicsExtractor extractor, HudType.Face face, long value, float right,
                float y, float size, int color,
                float alpha, int edgeColor, float edgeWidth) {
            return drawLong(extractor, face, value, right, y, size, color, color,
                    alpha, edgeColor, edgeWidth, false);
        }

        /**
         * {@link #draw} snapped to whole pixels, with changed digits tinted by {@code freshColor}.
         */
        public float drawAligned(GuiGraphicsExtractor extractor, HudType.Face face, long value, float right,
                float y, float size, int color, int freshColor,
                float alpha, int edgeColor, float edgeWidth) {
            return drawLong(extractor, face, value, right, y, size, color, freshColor,
                    alpha, edgeColor, edgeWidth, true);
        }

        /**
         * {@link #drawAligned} for a value that may not fit in a {@code long}; a negative value
         * shows 0.
         */
        public float drawBig(GuiGraphicsExtractor extractor, HudType.Face face, BigInteger value, float right,
                float y, float size, int color, int freshColor,
                float alpha, int edgeColor, float edgeWidth) {
            return drawValue(extractor, face, value, right, y, size, color, freshColor,
                    alpha, edgeColor, edgeWidth, true);
        }

        private float drawLong(GuiGraphicsExtractor extractor, HudType.Face face, long value, float right,
                float y, float size, int color, int freshColor,
                float alpha, int edgeColor, float edgeWidth, boolean pixelAligned) {
            // Negative longs become 0 here. A stored value with bitLength below 64 fits a long
            // exactly, so if it matches, the same BigInteger is passed on and no new one is made
            // each frame.
            long clamped = Math.max(0L, value);
            // Reuse the stored BigInteger when the value is unchanged.
            return drawValue(extractor, face,
                    this.value != null && this.value.bitLength() < 64 && this.value.longValue() == clamped
                            ? this.value : BigInteger.valueOf(clamped),
                    right, y, size, color, freshColor, alpha, edgeColor, edgeWidth,
                    pixelAligned);
        }

        private float drawValue(GuiGraphicsExtractor extractor, HudType.Face face, BigInteger value, float right,
                float y, float size, int color, int freshColor,
                float alpha, int edgeColor, float edgeWidth, boolean pixelAligned) {
            if (value.signum() < 0) {
                value = BigInteger.ZERO;
            }
            // first must be read before this.value is overwritten below, since it also selects the
            // seeding pass.
            boolean first = this.value == null;
            // The direction of change picks the roll direction for every column this frame; an
            // equal value counts as not descending.
            boolean descending = !first && value.compareTo(this.value) < 0;
            // text is rebuilt only when the value changes, so a steady number costs no string
            // conversion per frame.
            if (first || !value.equals(this.value)) {
                this.text = value.toString();
            }
            this.value = value;

            // Columns beyond 77 are never drawn, so only the lowest 77 places of a longer number
            // appear. The text is never empty, since BigInteger.toString gives at least one
            // character.
            int count = Math.min(DIGITS, text.length());
            float dt = HudMotion.frameDelta();
            float k = Spring.SETTLE_FACTOR / settleTime;
            long now = Util.getMillis();

            // The first draw seeds every column at rest on its digit.
            if (first) {
                for (int i = 0; i < DIGITS; i++) {
                    lastDigit[i] = digitAt(i);
                    digitPos[i] = lastDigit[i];
                    digitVel[i] = 0.0F;
                    changedAt[i] = constantLong1();
                }
            }
            for (int i = 0; i < DIGITS; i++) {
                int digit = digitAt(i);
                // Only a real change restarts the fade timer; a column still rolling toward an
                // unchanged digit keeps its old timestamp.
                if (digit != lastDigit[i]) {
                    lastDigit[i] = digit;
                    changedAt[i] = now;
                }
                float target = digit;
                float diff = target - digitPos[i];
                // Roll downward when the value shrinks and upward when it grows, unless that
                // would take more than half a turn.
                float delta;
                // diff is the direct distance from the current position to the digit. Shrinking
                // values turn positive distances into a downward roll the long way and growing
                // values do the reverse: descending from 2 to 7 gives diff 5 and delta -5 (2, 1,
                // 0, 9, 8, 7).
                if (descending) {
                    delta = diff > 0.001F ? diff - 10.0F : diff;
                } else {
                    delta = diff < -0.001F ? diff + 10.0F : diff;
                }
                // Any roll longer than half a turn is replaced by the short way round: descending
                // from 9 to 1 gives delta -8, which becomes +2, so the column rolls up through 0.
                if (Math.abs(delta) > 5.0F) {
                    delta -= Math.signum(delta) * 10.0F;
                }

                // Critically-damped roll; higher places settle a little slower.
                float falloff = 1.0F / (1.0F + i * 0.12F);
                // offset is the position minus the target on an unwrapped line, so the same
                // closed-form critically damped step as Spring.step applies here, with velocity
                // kept in digitVel.
                float offset = -delta;
                float temp = digitVel[i] + offset * k * falloff;
                float decay = (float) Math.exp(-k * falloff * dt);
                float newOffset = (offset + temp * dt) * decay;
                digitVel[i] = (digitVel[i] - temp * k * falloff * dt) * decay;
                float digitValue = target + newOffset;
                // Snaps the column exactly onto its digit once the remaining offset is tiny, so
                // fraction below reads as 0 and a single glyph is drawn.
                if (Math.abs(newOffset) < 0.002F) {
                    digitValue = target;
                    digitVel[i] = 0.0F;
                }
                // Wraps into [0, 10) even for negatives: -0.3 % 10 is -0.3, +10 gives 9.7, and the
                // last % 10 leaves 9.7.
                digitPos[i] = (digitValue % 10.0F + 10.0F) % 10.0F;
            }

            // The cell width comes from the width of the cell-3 constant string at this size,
            // scaled by 0.98; gapWidth is the width of the cell-4 string.
            float cellWidth = HudType.width(extractor, face, constantString2(), size, 0.0F) * 0.98F;
            float gapWidth = HudType.width(extractor, face, constantString3(), size, 0.0F);
            if (pixelAligned) {
                // Aligned mode undoes the 0.98, rounds to whole pixels and never goes below 1, so
                // the pen always moves left: a measured 6.4 gives 6.272 unaligned and 6 aligned.
                cellWidth = Math.max(1, Math.round(cellWidth / 0.98F));
                gapWidth = Math.round(gapWidth);
                right = Math.round(right);
                y = Math.round(y);
            }
            // One separator per full group of three above the first: 7 digits give (7 - 1) / 3 =
            // 2, as in 1,234,567, and 3 digits give none.
            int gaps = (count - 1) / 3;
            float width = widthSpring.step(count * cellWidth + gaps * gapWidth);
            float pen = right;
            float rollHeight = face.cap * size * 1.15F;
            // Drawing runs from the ones column leftward, with the pen moved left one cell before
            // each glyph so the right edge stays at right.
            for (int i = 0; i < count; i++) {
                pen -= cellWidth;
                float pos = digitPos[i];
                // floor picks the digit the column is leaving and fraction how far it has rolled
                // toward digit + 1, whichever way the column is actually moving.
                int digit = (int) Math.floor(pos) % 10;
                float fraction = pos - (float) Math.floor(pos);
                int digitColor = color;
                if (freshColor != color) {
                    // The weight starts at 1 on the change and falls linearly to 0 after FADE_MS;
                    // 225 ms after a change it is 0.5, an even blend. When both colours match the
                    // blend is skipped.
                    digitColor = ARGB.srgbLerp(Mth.clamp(1.0F - (now - changedAt[i]) / FADE_MS, 0.0F, 1.0F),
                            color, freshColor);
                }
                if (fraction < 0.001F) {
                    drawDigit(extractor, face, digit, pen, y, cellWidth, size, digitColor, alpha, edgeColor,
                            edgeWidth, pixelAligned);
                } else {
                    // Mid-roll: the current digit slides up and fades out while the next one
                    // slides in from below.
                    int next = (digit + 1) % 10;
                    // Smoothstep easing: fraction 0.25 gives 0.156 and 0.5 gives 0.5, so the slide
                    // starts and ends gently.
                    float eased = fraction * fraction * (3.0F - 2.0F * fraction);
                    // At eased 0.5 the leaving digit is raised and the arriving one lowered by
                    // 0.275 roll heights, each at half alpha.
                    float up = rollHeight * eased * 0.55F;
                    float down = rollHeight * (1.0F - eased) * 0.55F;
                    if (pixelAligned) {
                        up = Math.round(up);
                        down = Math.round(down);
                    }
                    drawDigit(extractor, face, digit, pen, y - up, cellWidth, size, digitColor,
                            alpha * (1.0F - eased), edgeColor, edgeWidth, pixelAligned);
                    drawDigit(extractor, face, next, pen, y + down, cellWidth, size, digitColor,
                            alpha * eased, edgeColor, edgeWidth, pixelAligned);
                }
                // A separator follows every third column, but not after the leftmost drawn one:
                // with 4 digits it goes only after i = 2. It uses the normal colour, never the
                // fresh tint.
                if (i % 3 == 2 && i < count - 1) {
                    pen -= gapWidth;
                    HudType.drawEdged(extractor, face, constantString4(), pen, y, 0.0F, size, 0.0F,
                            HudType.Paint.flat(color | 0xFF000000), alpha, edgeColor, edgeWidth);
                }
            }
            return width;
        }

        private static void drawDigit(GuiGraphicsExtractor extractor, HudType.Face face, int digit, float x, float y,
                float cellWidth, float size, int color, float alpha, int edgeColor, float edgeWidth,
                boolean pixelAligned) {
            // Skips a nearly invisible half of a roll, such as the arriving digit at the very
            // start of a slide.
            if (alpha <= 0.01F) {
                return;
            }
            String s = Integer.toString(digit);
            if (pixelAligned) {
                // Aligned mode left-anchors the glyph at a whole-pixel offset that centres its
                // ceiled width in the cell; otherwise it anchors at the cell's centre with 0.5.
                HudType.drawEdged(extractor, face, s,
                        x + (int) ((cellWidth - (int) Math.ceil(HudType.width(extractor, face, s, size, 0.0F))) / 2.0F),
                        y, 0.0F, size, 0.0F, HudType.Paint.flat(color | 0xFF000000), alpha, edgeColor, edgeWidth);
                return;
            }
            HudType.drawEdged(extractor, face, s, x + cellWidth * 0.5F, y, 0.5F, size, 0.0F,
                    HudType.Paint.flat(color | 0xFF000000), alpha, edgeColor, edgeWidth);
        }

        /**
         * Maps column {@code i} to its digit — column 0 is the ones digit, counted from the end
         * of the text — or 0 past the number's length.
         */
        private int digitAt(int i) {
            // Indexes from the end of the text and subtracts the code of '0': for text "1234", i =
            // 0 gives 4, i = 3 gives 1 and i = 5 gives 0.
            int index = text.length() - 1 - i;
            return index >= 0 ? text.charAt(index) - 48 : 0;
        }

        /**
         * Shaped like a bootstrap method with a Lookup, name, type and data. It seeds a key from
         * the hash of the lookup class's name and of s, steps an LCG (multiplier 1103515245,
         * increment 12345) once per character and XORs each char with the key's upper 16 bits. The
         * result becomes a long packed from four chars, first char most significant, an int from
         * two chars, or an interned String.
         */
        private static Object B(MethodHandles.Lookup l, String s, Class<?> c, String v) {
            int key = l.lookupClass().getName().hashCode() * 31 + s.hashCode() ^ 0x32C55F27;
            char[] out = v.toCharArray();
            for (int i = 0; i < out.length; i++) {
                key = key * 1103515245 + 12345;
                out[i] ^= (char) (key >>> 16);
            }
            if (c == long.class) {
                long r = 0;
                r = r << 16 | out[0];
                r = r << 16 | out[1];
                r = r << 16 | out[2];
                r = r << 16 | out[3];
                return r;
            }
            if (c == int.class) {
                return out[0] << 16 | out[1];
            }
            return new String(out).intern();
        }

        /**
         * Resolves once and caches in cell 0: the first result, or the LinkageError raised, is
         * stored and later calls return or rethrow it without calling B again.
         */
        private static String constantString0() {
            var v = Linkage.cells.get(0);
            if (v == null) {
                try {
                    v = Linkage.keep(0, Linkage.constant(bootstrap(), MethodHandles.lookup(), "KBr", String.class, "\u14FB"), null);
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(0, null, x);
                }
            }
            return (String) v.get();
        }

        /**
         * Cell 1 caches the handle to B that every other constant goes through; a failed lookup is
         * kept as a LinkageError so each later call fails the same way.
         */
        private static MethodHandle bootstrap() {
            var v = Linkage.cells.get(1);
            if (v == null) {
                try {
                    v = Linkage.keep(1, MethodHandles.lookup().findStatic(RollingDigits.class, "B", bootstrapType()), null);
                } catch (ReflectiveOperationException x) {
                    v = Linkage.keep(1, null, Linkage.failure(x));
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(1, null, x);
                }
            }
            return (MethodHandle) v.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class,
                    new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
        }

        /**
         * Same once-only resolution as the string constants, using cell 2 and unboxing the stored
         * Long.
         */
        private static long constantLong1() {
            var v = Linkage.cells.get(2);
            if (v == null) {
                try {
                    v = Linkage.keep(2, Linkage.constant(bootstrap(), MethodHandles.lookup(), "ihkO", long.class, "\uA405\u8031\uC10A\uFB0B"), null);
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(2, null, x);
                }
            }
            return (long) v.get();
        }

        private static String constantString2() {
            var v = Linkage.cells.get(3);
            if (v == null) {
                try {
                    v = Linkage.keep(3, Linkage.constant(bootstrap(), MethodHandles.lookup(), "AsPa", String.class, "\uD778"), null);
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(3, null, x);
                }
            }
            return (String) v.get();
        }

        private static String constantString3() {
            var v = Linkage.cells.get(4);
            if (v == null) {
                try {
                    v = Linkage.keep(4, Linkage.constant(bootstrap(), MethodHandles.lookup(), "FwOF", String.class, "\u215E"), null);
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(4, null, x);
                }
            }
            return (String) v.get();
        }

        private static String constantString4() {
            var v = Linkage.cells.get(5);
            if (v == null) {
                try {
                    v = Linkage.keep(5, Linkage.constant(bootstrap(), MethodHandles.lookup(), "BfX", String.class, "\uC4DE"), null);
                } catch (java.lang.LinkageError x) {
                    v = Linkage.keep(5, null, x);
                }
            }
            return (String) v.get();
        }

    }

    /**
     * Once-only cells for lazily resolved values; each holds either a value or the LinkageError
     * hit while computing it.
     */
    private static final class Linkage {

        /**
         * Cell 0 and cells 2 to 5 hold the constants and cell 1 the bootstrap handle, so the size
         * must cover every index used above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
            // compareAndSet stores only into an empty cell and the stored entry is returned, so
            // racing threads agree on the first result, even if their own computations differed.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a constant that failed to resolve fails
         * every later use the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and insists on a CallSite whose target
         * type equals args[2]. Other Errors pass through unchanged and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object call = bootstrap.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) call).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first, or resolution
                // stops with BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the requested type makes invoke cast or
                // unbox it to that type, so a wrong result type fails here, for example a String
                // when long.class was asked for.
                MethodHandle fill = MethodHandles.identity((Class<?>) args[2]);
                return fill.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned as is.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) x.getCause();
            }
            java.lang.LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                error = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(x.getMessage());
            }
            // Keeps the underlying reason reachable: the exception's own cause when it has one,
            // else the exception itself.
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked ones included, without declaring them, since the cast to
         * T has no effect at run time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }

    }
}
