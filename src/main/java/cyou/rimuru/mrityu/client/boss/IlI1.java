/*
 * Drives a client-side rewind glitch through static state that tick advances once per game tick
 * and render reads each frame. setCountdown arms a stutter that pauses and resumes sounds in a
 * seeded noise pattern; start then pauses the sound engine, plays one UI sound and starts
 * elapsedTicks, which after INTRO_TICKS makes render draw a scaled countdown screen with a rising
 * percentage. stop, reached from tick after endTicks + 10 ticks or when the player dies, resumes
 * audio, replays held tickable sounds and starts a black flash that fades through decaying
 * scanlines. The texture identifiers come from a decoder whose results Linkage caches in indexed
 * cells.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.rimulib.client.api.SoundApi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Client-side rewind glitch shown between boss phases: a countdown overlay,
 * a black flash with a fading scanline glitch, and the related sound handling.
 */
public final class IlI1 {

    // Resource locations are decoded on first use by the string decoder below.
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(resourceNamespace(), resourcePath());
    /**
     * Both identifiers are resolved during class initialization, so an error cached in a Linkage
     * cell is thrown here and makes loading this class fail.
     */
    private static final Identifier DIGITS = Identifier.fromNamespaceAndPath(digitsNamespace(), digitsPath());

    /**
     * Design resolution of the countdown art; renderCountdown scales it uniformly to fit, e.g. a
     * 640x480 GUI gives scale min(0.333, 0.444) = 0.333, a drawn height of 360 and a vertical
     * offset of 60, while x always starts at 0.
     */
    private static final int BASE_WIDTH = 1920;
    private static final int BASE_HEIGHT = 1080;
    /**
     * Opaque ARGB fill behind the art; renderFade reuses the same RGB 0x0078D7 with its own alpha.
     */
    private static final int BACKGROUND_COLOR = 0xFF0078D7;
    /**
     * Sheet width is passed to blit as the texture width so the fractional u offsets below map
     * onto the sheet.
     */
    private static final int DIGITS_SHEET_WIDTH = 439;
    private static final int DIGIT_HEIGHT = 46;
    private static final float DIGIT_SPACING = 0.89377f;
    /**
     * Horizontal u step between glyphs on the sheet; digit d is sampled at d * DIGIT_STEP, e.g. 9
     * at 209.14.
     */
    private static final float DIGIT_STEP = 23.23802f;
    private static final float[] DIGIT_WIDTHS = {23, 20, 23, 23, 24, 23, 23, 23, 23, 23};
    /**
     * Equals 10 * DIGIT_STEP, so the suffix glyph sits right after the ten digits, and SUFFIX_U +
     * SUFFIX_WIDTH reaches the sheet width.
     */
    private static final float SUFFIX_U = 232.38019f;
    private static final int SUFFIX_WIDTH = 207;
    private static final float DIGITS_X = 208f;
    private static final int DIGITS_Y = 613;

    /** Ticks into the rewind before the countdown screen is drawn. */
    public static final int INTRO_TICKS = 14;

    /**
     * Seconds since the countdown screen appeared, paired by index with PROGRESS_VALUES; both
     * arrays must keep the same length and ascending order because renderCountdown keeps the last
     * threshold reached.
     */
    private static final float[] PROGRESS_THRESHOLDS = {0.75f, 1.30f, 1.80f, 2.30f, 2.75f, 3.15f};
    private static final int[] PROGRESS_VALUES = {12, 29, 47, 68, 91, 100};

    /**
     * The flash shows solid black for BLACK_TICKS, then fades over FADE_TICKS, so flashTicks runs
     * 0 through 9 before tick resets it.
     */
    private static final int BLACK_TICKS = 2;
    private static final int FADE_TICKS = 7;

    /**
     * Ticks of stutter left; countdownStart keeps the initial count so tick can derive an upward
     * step.
     */
    private static int pauseCountdown;
    private static int countdownStart;
    /**
     * -1 means the rewind is inactive; any value from 0 up counts ticks since start.
     */
    private static int elapsedTicks = -1;
    private static int endTicks;
    /**
     * -1 means no flash; stop sets it to 0.
     */
    private static int flashTicks = -1;
    /**
     * True while the stutter itself holds the sound engine paused.
     */
    private static boolean soundsPaused;
    /**
     * Set while the game is paused so tick can re-pause sounds on the first unpaused tick.
     */
    private static boolean wasPaused;
    /**
     * Tickable sounds refused by suppressSound during the rewind, replayed by stop and dropped by
     * reset.
     */
    private static final List<SoundInstance> deferredSounds = new ArrayList<>();

    private IlI1() {
    }

    /** Starts the countdown during which sounds stutter before the rewind. */
    public static void setCountdown(int ticks) {
        pauseCountdown = ticks;
        countdownStart = ticks;
        // Passes the length in seconds at the game's 20 ticks per second, e.g. 40 ticks gives 2.0.
        TimeWarpAudio.startCountdown(ticks / 20.0);
    }

    /** Starts the rewind glitch and keeps it running until the time reversal finishes. */
    public static void start(int gameTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing the countdown stops tick's stutter branch; resumeIfPaused is still needed, or
        // soundsPaused would stay true and keep isSoundMuted true.
        pauseCountdown = 0;
        // End any stutter pause left over from the countdown.
        resumeIfPaused(minecraft);

        // Marks the effect active and cancels any fade left from an earlier stop.
        elapsedTicks = 0;
        endTicks = gameTicks;
        flashTicks = -1;

        // With no exempt sources every sound is paused; the UI sound below is started afterwards
        // and suppressSound exempts it by identifier.
        minecraft.getSoundManager().pauseAllExcept();
        TimeWarpAudio.holdWarp(0.065, 0.7);
        minecraft.getSoundManager().play(SoundApi.effects(
                SimpleSoundInstance.forUI(lIlII.SOUND_38, 1.0f, 1.0f)));
        closeScreens(minecraft);
    }

    /** Ends the rewind glitch effect and restores pre-pause audio. */
    public static void stop() {
        // A second stop is a no-op, so dying and timing out in one tick cannot restart the flash
        // or replay sounds twice.
        if (elapsedTicks < 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();

        elapsedTicks = -1;
        // Starts the flash; render skips the countdown branch because elapsedTicks is now -1.
        flashTicks = 0;
        minecraft.getSoundManager().resume();
        TimeWarpAudio.releaseWarp();

        // Restart the tickable sounds that were held back during the effect.
        for (SoundInstance sound : deferredSounds) {
            // Skip sounds that stopped meanwhile or are still playing.
            if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
                continue;
            }
            // Replays only sounds the manager is not already playing, which avoids duplicates.
            if (!minecraft.getSoundManager().isActive(sound)) {
                minecraft.getSoundManager().play(sound);
            }
        }
        deferredSounds.clear();
    }

    /** Clears transient state. */
    public static void reset() {
        // Resumes only if the rewind or the stutter paused audio; unlike stop, no flash starts and
        // held sounds are discarded.
        if (elapsedTicks >= 0 || soundsPaused) {
            Minecraft.getInstance().getSoundManager().resume();
        }
        pauseCountdown = 0;
        elapsedTicks = -1;
        flashTicks = -1;
        soundsPaused = false;
        deferredSounds.clear();
    }

    public static boolean isActive() {
        return elapsedTicks >= 0;
    }

    /** True while sounds must be held back entirely during the effect. */
    public static boolean isSoundMuted() {
        // During the rewind this covers elapsedTicks 0 through 14, the ticks before the countdown
        // screen appears.
        return soundsPaused || (elapsedTicks >= 0 && elapsedTicks < 15);
    }

    /**
     * Decides whether the given sound should be suppressed during the rewind.
     * Non-tickable sounds are suppressed immediately; tickable ones are tracked
     * so they can be restarted when the effect ends.
     */
    public static boolean suppressSound(SoundInstance instance) {
        // Sounds pass when no rewind is active, when TimeWarpAudio lets them through, or when they
        // are the rewind sound played by start.
        if (elapsedTicks < 0
                || TimeWarpAudio.letsThrough(instance)
                || lIlII.SOUND_38.location().equals(instance.getIdentifier())) {
            return false;
        }
        // The contains check keeps one entry per instance if the same sound is submitted again;
        // non-tickable sounds are simply refused and never replayed.
        if (instance instanceof TickableSoundInstance && !deferredSounds.contains(instance)) {
            deferredSounds.add(instance);
        }
        return true;
    }

    public static void tick(Minecraft minecraft) {
        // While paused, no counters advance, so the stutter, the rewind and the flash all freeze.
        if (minecraft.isPaused()) {
            wasPaused = true;
            return;
        }
        if (wasPaused) {
            wasPaused = false;
            // Unpausing resumes the sound engine; re-hold it during the rewind.
            if (elapsedTicks >= 0) {
                // Called with no exempt sources, matching start, so the rewind stays silent.
                minecraft.getSoundManager().pauseAllExcept();
            }
        }

        if (pauseCountdown > 0) {
            // Stutter the audio pseudo-randomly during the countdown.
            int step = countdownStart - pauseCountdown;
            // The first two steps never pause; from step 2 the seeded noise decides, so the same
            // countdown length always stutters in the same pattern.
            boolean paused = step >= 2 && noise(step) < 0.5f;
            // The engine is touched only when the wanted state changes, not every tick.
            if (paused != soundsPaused) {
                if (paused) {
                    minecraft.getSoundManager().pauseAllExcept(SoundSource.RECORDS);
                } else {
                    minecraft.getSoundManager().resume();
                }
                soundsPaused = paused;
            }
            pauseCountdown--;
            if (pauseCountdown == 0) {
                // Guarantees audio is running again once the stutter runs out.
                resumeIfPaused(minecraft);
            }
        }

        // Dying during the glitch ends it immediately.
        if (elapsedTicks >= 0 && minecraft.player != null && minecraft.player.isDeadOrDying()) {
            stop();
        }

        if (elapsedTicks >= 0) {
            elapsedTicks++;
            // Screens are closed every tick of the rewind, leaving only the pause and death
            // screens open.
            closeScreens(minecraft);
            // The effect lasts ten ticks past endTicks, e.g. start(60) stops on the tick
            // elapsedTicks reaches 71.
            if (elapsedTicks > endTicks + 10) {
                stop();
            }
        }

        if (flashTicks >= 0) {
            flashTicks++;
            // flashTicks goes 0 to 10; at 10 it exceeds 9 and the flash ends.
            if (flashTicks > BLACK_TICKS + FADE_TICKS) {
                flashTicks = -1;
            }
        }
    }

    /**
     * Resumes only when the stutter paused the engine, so it never undoes the rewind's own pause.
     */
    private static void resumeIfPaused(Minecraft minecraft) {
        if (soundsPaused) {
            minecraft.getSoundManager().resume();
            soundsPaused = false;
        }
    }

    /** Closes any open screen except the pause and death screens. */
    private static void closeScreens(Minecraft minecraft) {
        // Any other screen is closed.
        if (minecraft.gui.screen() != null
                && !(minecraft.gui.screen() instanceof PauseScreen)
                && !(minecraft.gui.screen() instanceof DeathScreen)) {
            minecraft.gui.setScreen(null);
        }
    }

    /** Stateless pseudo-random value in [0, 1] derived from the given seed. */
    private static float noise(int seed) {
        // Two multiply and xorshift rounds, then the low 16 bits divided by 65535 give a value
        // from 0 to 1 inclusive; equal seeds always give equal results.
        int h = seed * 0x27D4EB2D ^ 0x5BD1E995;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65535.0f;
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // The countdown wins over the flash; in the first INTRO_TICKS of a rewind nothing is drawn
        // because start cleared flashTicks.
        if (elapsedTicks >= INTRO_TICKS) {
            // Seconds since the countdown screen appeared, e.g. elapsedTicks 44 with partialTick 0
            // gives 1.5, which passes 0.75 and 1.30 and shows 29.
            renderCountdown(graphics, width, height, (elapsedTicks - INTRO_TICKS + partialTick) / 20.0f);
        } else if (flashTicks >= 0) {
            float elapsed = flashTicks + partialTick;
            if (elapsed < BLACK_TICKS) {
                graphics.fill(0, 0, width, height, 0xFF000000);
            } else {
                renderFade(graphics, width, height, (elapsed - BLACK_TICKS) / FADE_TICKS);
            }
        }
    }

    private static void renderCountdown(GuiGraphicsExtractor graphics, int width, int height, float countdown) {
        // The full-screen fill also colours the letterbox bands left by the uniform scale.
        graphics.fill(0, 0, width, height, BACKGROUND_COLOR);

        float scale = Math.min(width / (float) BASE_WIDTH, height / (float) BASE_HEIGHT);
        float offsetY = (height - BASE_HEIGHT * scale) * 0.5f;

        // Push and pop keep the scale and offset local to the countdown art and digits.
        graphics.pose().pushMatrix();
        graphics.pose().translate(0f, offsetY);
        graphics.pose().scale(scale, scale);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, 0, 0, 0f, 0f, BASE_WIDTH, BASE_HEIGHT, BASE_WIDTH, BASE_HEIGHT);

        // Starts at 0, so 0 shows until 0.75 seconds, and only rises as thresholds are passed.
        int countdownValue = 0;
        for (int i = 0; i < PROGRESS_THRESHOLDS.length; i++) {
            if (countdown >= PROGRESS_THRESHOLDS[i]) {
                countdownValue = PROGRESS_VALUES[i];
            }
        }
        drawDigits(graphics, countdownValue);
        graphics.pose().popMatrix();
    }

    private static void drawDigits(GuiGraphicsExtractor graphics, int value) {
        // Values come from PROGRESS_VALUES or 0, so the text is one to three decimal digits that
        // index DIGIT_WIDTHS.
        String text = Integer.toString(value);
        float x = DIGITS_X;
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            graphics.pose().pushMatrix();
            // Each glyph is shifted left by DIGIT_SPACING in design units.
            graphics.pose().translate(x - DIGIT_SPACING, DIGITS_Y);
            graphics.blit(RenderPipelines.GUI_TEXTURED, DIGITS, 0, 0, digit * DIGIT_STEP, 0f,
                    23, DIGIT_HEIGHT, DIGITS_SHEET_WIDTH, DIGIT_HEIGHT);
            graphics.pose().popMatrix();
            // The advance uses the glyph's own width scaled by DIGIT_SPACING, e.g. for 29 the 2
            // advances 23 * 0.89377 = 20.56, placing the 9 at 228.56.
            x += DIGIT_WIDTHS[digit] * DIGIT_SPACING;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x - DIGIT_SPACING, DIGITS_Y);
        // The suffix is drawn where the last digit's advance ended.
        graphics.blit(RenderPipelines.GUI_TEXTURED, DIGITS, 0, 0, SUFFIX_U, 0f, SUFFIX_WIDTH, DIGIT_HEIGHT, DIGITS_SHEET_WIDTH, DIGIT_HEIGHT);
        graphics.pose().popMatrix();
    }

    private static void renderFade(GuiGraphicsExtractor graphics, int width, int height, float progress) {
        // Black overlay fading faster than the lines: at progress 0 its alpha is 216 and it
        // reaches zero near progress 0.714.
        float dim = Mth.clamp(1.0f - progress * 1.4f, 0f, 1f);
        if (dim > 0f) {
            graphics.fill(0, 0, width, height, (int) (dim * 0.85f * 255) << 24);
        }

        // Deterministic static/scanline glitch decaying from frame to frame.
        int resolved = (int) Mth.lerp(progress, FADE_TICKS, 0f);
        // Seeding from flashTicks keeps the lines fixed within one tick and moves them each tick.
        int seed = flashTicks;
        for (int i = 0; i < resolved; i++) {
            int y = (int) (noise(seed * 31 + i) * height);
            int lineHeight = 1 + (int) (noise(seed * 17 + i * 5 + 3) * height * 0.06f);
            // Offsets range from -0.12 to 0.28 of the width; Math.max clamps negatives to 0, so
            // those lines span the full width.
            int offsetX = (int) ((noise(seed * 7 + i * 13 + 1) - 0.3f) * width * 0.4f);
            // Alpha is 0.5 to 1 of full, scaled down by the remaining progress.
            int alpha = (int) ((0.5f + 0.5f * noise(i + seed)) * (1f - progress) * 255);
            graphics.fill(Math.max(0, offsetX), y, width, y + lineHeight, (alpha << 24) | 0x0078D7);
        }
    }

    /** Decodes an encoded constant, keyed by the caller class and the constant's name. */
    private static Object i(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // The key mixes the caller class name hash with the constant name; each character is XORed
        // with the high bits of a linear congruential step of that key.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xbebdf4df;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            // A long is packed from the first four characters, an int from the first two; anything
            // else becomes an interned string.
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String resourceNamespace() {
        // Cell 0 is filled once; a LinkageError is cached too, so later calls rethrow the same
        // error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the decoder handle that the other helpers share.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IlI1.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        // Matches the decoder i's parameters: lookup, name, expected type, encoded text.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String resourcePath() {
        // Same lazy pattern as resourceNamespace, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String digitsNamespace() {
        // Same lazy pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String digitsPath() {
        // Same lazy pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /** Caches each resolved constant, or the error raised while resolving it. */
    private static final class Linkage {
        /**
         * Holds exactly five cells; the helpers above use indices 0 through 4.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first writer win a race, and every caller returns the stored
            // cell rather than its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the expected type; invoking its identity handle converts the
                // result, unboxing a Long for long.class or throwing ClassCastException, which is
                // wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks replace the default error with the subclass matching the exception
            // type.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
