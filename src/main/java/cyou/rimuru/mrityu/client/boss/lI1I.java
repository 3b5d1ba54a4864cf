/*
 * While a run is active, each call to for_ blocks the calling thread until a seeded, wavering
 * frame time has passed. It records the measured durations in a 64-slot ring and a capped log.
 * do__6 reads the same static state to draw a panel below the boss bar with the label, a draining
 * timer ring, a smoothed FPS readout and frame-time bars. do_ starts a run; do__2 ends it and
 * opens a closing window; if_ stops it at once. Limits, prefixes and chime timings come from
 * lazily resolved Linkage cells, which keep the first stored value or error.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.II1II;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.cinematic.CutsceneDirector;
import cyou.rimuru.rimulib.client.text.HudType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

// HUD panel that throttles the frame rate to an irregular, seeded pulse while
// active, and shows the label, a timer ring and the measured frame times.
public final class lI1I {

    private lI1I() {
    }

    private static long startMillis;
    /**
     * Sets the timer ring length at 50 ms per unit, so intensity 100 gives a 5000 ms ring.
     */
    private static long intensity;
    private static long seed;
    /**
     * Timestamp of the last frame for_ let through, and the base of the next deadline.
     */
    private static long lastNanos;
    private static long nextChimeMillis;
    /**
     * Resolved while this class initializes, so a linkage error here fails initialization of the
     * whole class.
     */
    private static long endMillis = initialEndMillis();
    private static String label = initialLabel();

    /**
     * Zero slots are treated as never written and are skipped by both the FPS average and the
     * bars.
     */
    private static final float[] frameTimes = new float[64];
    /**
     * Next slot to write; the newest sample sits at frameIndex - 1, modulo the ring length.
     */
    private static int frameIndex;

    private static boolean active;

    /**
     * Append-only record of the current run, emptied by do_ and no longer written once 4096
     * entries are filled.
     */
    private static final float[] frameLog = new float[4096];
    private static int frameLogSize;

    /**
     * Fed 1 while active or closing and 0 otherwise; below 0.01 its output hides the panel.
     */
    private static final HudMotion.Spring gateSmoother = new HudMotion.Spring(0.1f);
    private static final HudMotion.Spring fpsSmoother = new HudMotion.Spring(0.08f);

    // bottom edge of the last rendered panel
    private static float panelBottom;

    // bounds of the paced frame time, milliseconds
    private static final float MIN_VALUE = 95f;
    /**
     * Also the full-height reference for the frame-time bars.
     */
    private static final float MAX_VALUE = 350f;

    /**
     * Pacing pauses when there is no living player, the game is paused, a cutscene runs,
     * IlI1.isActive() is true or IlII.active is false.
     */
    private static boolean isSuspended(Minecraft mc) {
        return mc.player == null || !mc.player.isAlive()
                || mc.isPaused()
                || CutsceneDirector.active()
                || IlI1.isActive()
                || !IlII.active;
    }

    /**
     * The ring is not cleared, so bars from an earlier run stay until overwritten. The first chime
     * falls at start + firstChimeDelay() + floorMod(seed, 600); seed -5 gives an extra 595 ms.
     * Resetting lastNanos stops the first paced frame from counting time spent before the run.
     */
    public static void do_(String label, int intensity, long seed) {
        active = true;
        startMillis = Util.getMillis();
        lI1I.intensity = intensity;
        lI1I.seed = seed;
        lI1I.label = label;
        frameLogSize = 0;
        nextChimeMillis = startMillis + firstChimeDelay() + Math.floorMod(seed, 600);
        lastNanos = System.nanoTime();
    }

    /**
     * The guard keeps repeated calls from pushing endMillis later and restarting the closing
     * window.
     */
    public static void do__2() {
        if (active) {
            active = false;
            endMillis = Util.getMillis();
        }
    }

    /**
     * Zero while the panel is hidden, otherwise the y just below it.
     */
    public static float do__3() {
        return panelBottom;
    }

    /**
     * Stops even an inactive run and sets endMillis from a resolved constant rather than the
     * clock, so the closing check in do__6 measures against that value.
     */
    public static void if_() {
        active = false;
        endMillis = cancelledEndMillis();
    }

    // target frame time: a seeded sum of sines between 5 and 10 fps, with an
    // occasional long stall that also plays a sound
    private static float frameMillis(long now) {
        // Seconds since do_, which drive the three sine terms.
        double t = (now - startMillis) / 1000.0;
        // Masked seed bits, divided by 40, give each seed its own phase offset.
        double phase = (seed & seedPhaseMask()) / 40.0;
        // The weights 0.55 + 0.3 + 0.15 sum to 1, so the inner sum stays in [-1, 1] and the rate
        // stays between 5 and 10 fps, or 100 to 200 ms. A sum of 0 gives 7.5 fps, which is 133.3
        // ms.
        float frameMs = (float) (1000.0 / Mth.clamp(7.5 + 2.5 * (0.55 * Math.sin(8.168140899333462 * t + phase)
                + 0.3 * Math.sin(18.2212373908208 * t + phase * 1.7)
                + 0.15 * Math.sin(33.3008821280518 * t + phase * 2.3)), 5.0, 10.0));
        // A chime forces one stall of 300 to 349 ms and schedules the next one chimeInterval()
        // plus a seeded 0 to 799 ms later. The sound's pitch varies randomly between 0.9 and 1.1
        // at volume 0.9.
        if (now >= nextChimeMillis) {
            frameMs = 300.0f + Math.floorMod(seed + now, 50);
            nextChimeMillis = now + chimeInterval() + Math.floorMod(seed * chimeSeedMultiplier() + now, 800);
            Minecraft.getInstance().getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
                    lIlII.SOUND_48,
                    0.9f + 0.2f * (float) Math.random(),
                    0.9f)));
        }
        // Both the sine range and the stall range already fall inside 95 to 350 ms; the clamp
        // bounds the value.
        return Mth.clamp(frameMs, MIN_VALUE, MAX_VALUE);
    }

    /**
     * Each early return still refreshes lastNanos. Otherwise a stale baseline would make the next
     * deadline already past and record one huge frame time.
     */
    public static void for_() {
        long now = System.nanoTime();
        float dt = (now - lastNanos) / 1e6f;
        if (!active) {
            lastNanos = now;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        long ms = Util.getMillis();
        // Runs longer than maxRunMillis() end themselves through do__2, which opens the normal
        // closing window.
        if (ms - startMillis > maxRunMillis()) {
            do__2();
            lastNanos = now;
            return;
        }
        if (isSuspended(mc)) {
            lastNanos = now;
            return;
        }
        // hold the frame until the paced frame time has passed
        long deadline = lastNanos + (long) (frameMillis(ms) * 1e6f);
        while (System.nanoTime() < deadline) {
            // parkNanos may return early, so the loop rechecks the clock and parks in slices no
            // longer than maxParkNanos().
            LockSupport.parkNanos(Math.min(deadline - System.nanoTime(), maxParkNanos()));
        }
        long stamp = System.nanoTime();
        // The frame time is measured after the wait, so it includes oversleep.
        dt = (stamp - lastNanos) / 1e6f;
        lastNanos = stamp;
        frameTimes[frameIndex] = dt;
        // Wraps after 64 samples, overwriting the oldest.
        frameIndex = (frameIndex + 1) % frameTimes.length;
        if (frameLogSize < frameLog.length) {
            frameLog[frameLogSize++] = dt;
        }
    }

    /**
     * Draws the panel and also sets panelBottom, which do__3 reports.
     */
    public static void do__6(GuiGraphicsExtractor g) {
        long ms = Util.getMillis();
        // After a stop, the panel stays open for closingMillis() and then fades as the gate falls.
        boolean closing = !active && ms - endMillis < closingMillis();
        float gate = gateSmoother.step(active || closing ? 1.0f : 0.0f);
        if (gate < 0.01f) {
            panelBottom = 0.0f;
            return;
        }

        int screenW = g.guiWidth();
        // The panel is 200 px wide, or the screen width minus a 20 px margin if that is smaller. A
        // 180 px screen gives a 160 px panel at x = 10.
        float panelW = (float) Math.round(Math.min(200f, screenW - 20f));
        float panelH = 34f;
        float panelX = (float) Math.round((screenW - panelW) / 2f);
        float panelY = (float) Math.round(BossBarRenderer.getHeight() + 4f);
        // Content fades in after the backdrop: it shows once the gate passes about 0.14 and is
        // fully opaque at about 0.86, while a gate of 0.5 gives 0.5.
        float contentAlpha = Mth.clamp(gate * 1.4f - 0.2f, 0f, 1f);
        panelBottom = panelY + panelH;

        Illl.blitSoftEdge(g, panelX, panelY, panelW, panelH, 0x10, 8, 3f, gate, 0.97f);

        // timer ring drains over the run while active
        float drain = 1f;
        // The ring shows full when not active. While active it shows the fraction left of
        // intensity * 50 ms; at intensity 100 with 1250 ms elapsed it shows 0.75. Math.max keeps
        // intensity 0 from dividing by zero.
        if (active) {
            float total = intensity * 50f;
            drain = Mth.clamp((total - (ms - startMillis)) / Math.max(total, 1f), 0f, 1f);
        }
        Illl.blitGlow(g, panelX + 17f, panelY + 18f, 12f, ms / 3200f, drain, 4, 0, contentAlpha);
        II1II.glowRect(g, panelX + 16f, panelY + 17f, 2f, 2f, 0xFFF0B8, 0.2f * contentAlpha);

        float stripX = panelX + 36f;
        float stripW = panelW - 42f;

        Illl.blitSoftEdge(g, stripX, panelY + 6f, stripW, panelH - 10f, 0, 0, 0f, gate, contentAlpha);
        // Outside both states, while the panel fades out, the active prefix is used.
        String text = (closing ? closingPrefix() : activePrefix()) + label.toUpperCase(Locale.ROOT);
        float textMaxW = stripW - 8f;
        float labelSize = 0.75f;
        // overlong labels shrink instead of clipping
        float extent = HudType.width(g, HudType.Face.LABEL, text, labelSize, 0.8f);
        // The size scales by the overflow ratio; an extent of 150 against a room of 100 turns 0.75
        // into 0.5.
        if (extent > textMaxW) {
            labelSize = labelSize * textMaxW / extent;
        }
        Illl.drawEdgedText(g, HudType.Face.LABEL, text, stripX + 4f, panelY + 14f, 0f, labelSize, 0.8f, 0xFFFAF0, contentAlpha);

        // FPS from the average of the last 6 frames
        float sum = 0f;
        int count = 0;
        // Reads the six newest slots backwards with floorMod, so frameIndex 2 reads slots 1, 0,
        // 63, 62, 61, 60.
        for (int j = 0; j < 6; j++) {
            float ft = frameTimes[Math.floorMod(frameIndex - 1 - j, frameTimes.length)];
            if (ft > 0f) {
                sum += ft;
                count++;
            }
        }
        float measured = count == 0 ? 0f : 1000f / (sum / count);
        // While closing, the target is at least 30 fps, so the smoothed readout climbs as the
        // effect ends.
        if (closing) {
            measured = Math.max(measured, 30f);
        }
        float fps = fpsSmoother.step(Math.min(measured, 999f));
        // Below 8 fps while active, the readout turns pale and gets a glow behind it.
        boolean struggling = active && fps < 8f;
        int fpsColor = struggling ? 0xFFFAF0 : 0xF0C860;
        float rowScale = 0.9f;
        String readout = Math.round(fps) + fpsSuffix();
        float fpsWidth = Illl.drawEdgedText(g, HudType.Face.MONO, readout, stripX + 4f, panelY + 26f,
                0f, rowScale, 0f, fpsColor, contentAlpha);
        if (struggling) {
            II1II.glowRect(g, stripX + 4f, panelY + 19f, fpsWidth, 7f, 0xFFE3A0, 0.3f * contentAlpha);
        }

        // frame time bars fill the rest of the row, bar width a multiple of 0.5
        float barAreaX = stripX + 12f + fpsWidth;
        float barAreaW = stripX + stripW - 4f - barAreaX;
        float barY = panelY + 17f;
        float barH = 10f;
        if (barAreaW > 8f) {
            // The width per bar is rounded down to 0.5 px, with a floor of 1. A 100 px area gives
            // floor(3.125) / 2 = 1.5 px and 64 bars; a 40 px area gives 1 px and 40 bars.
            float barStep = Math.max(1f, (float) Math.floor(barAreaW / frameTimes.length * 2f) / 2f);
            int bars = Math.min(frameTimes.length, (int) (barAreaW / barStep));
            for (int b = 0; b < bars; b++) {
                // The newest `bars` samples, drawn oldest on the left.
                float ft = frameTimes[Math.floorMod(frameIndex - bars + b, frameTimes.length)];
                if (ft <= 0f) {
                    continue;
                }
                // Height is relative to 350 ms with a 10% floor; 133 ms gives 0.38 of 10 px, which
                // rounds to 4.
                float norm = Mth.clamp(ft / MAX_VALUE, 0.1f, 1f);
                int color = ft > 250f ? 0xFFFAF0 : (ft > 90f ? 0xF0C860 : 0x8B94A3);
                float h = Math.round(barH * norm);
                // Leaves a 0.5 px gap between bars without going below 0.5 px wide.
                HudType.box(g, barAreaX + b * barStep, barY + barH - h, Math.max(barStep - 0.5f, 0.5f), h,
                        Illl.withAlpha(color, contentAlpha));
            }
        }
    }

    // decodes an encoded constant, keyed by the calling class and the name
    private static Object B(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The + binds tighter than ^, so the xor applies to the sum of the hashes. Each char is
        // then xored with the high 16 bits of a linear congruential state advanced once per char.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8c2039b4;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            // A long is built from the first four chars and an int from the first two; shorter
            // input throws ArrayIndexOutOfBoundsException.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Every accessor below follows this pattern: on a cache miss it resolves through the decoder
     * handle and stores either the value or the LinkageError, and get() then returns the value or
     * rethrows.
     */
    private static long initialEndMillis() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Cached in cell 1, so all constants share one lookup. A reflective failure is turned into the
     * matching LinkageError by Linkage.failure.
     */
    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(lI1I.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, Class, String) returning Object, the same parameter list as B.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String initialLabel() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Fixed part of the first chime's delay after do_.
     */
    private static long firstChimeDelay() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long cancelledEndMillis() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Selects which seed bits become the sine phase in frameMillis.
     */
    private static long seedPhaseMask() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Fixed part of the gap between chimes.
     */
    private static long chimeInterval() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Scales the seed in the seeded part of the chime gap.
     */
    private static long chimeSeedMultiplier() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long maxRunMillis() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Longest single park in for_'s wait loop.
     */
    private static long maxParkNanos() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class, ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * How long do__6 treats a stopped run as closing.
     */
    private static long closingMillis() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", long.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String closingPrefix() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String activePrefix() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fpsSuffix() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (String) linked.get();
    }

    // lazily resolved values, one cell each, caching either the value or the linkage error
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when resolutions race; the cell's content is
         * returned, which may be another thread's.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed resolution fails each later use
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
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

        /**
         * Requires a handle whose first parameter is a Lookup. The result goes through
         * identity(arguments[2]), so a value that cannot convert to the requested type throws and
         * is wrapped.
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
         * Uses the cause directly when it is already a LinkageError. Otherwise it picks the
         * access, method or field error matching the exception, defaulting to
         * IncompatibleClassChangeError.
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

        /**
         * Erasure turns the cast into a no-op, so any throwable escapes unchecked; the return type
         * lets a caller write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
