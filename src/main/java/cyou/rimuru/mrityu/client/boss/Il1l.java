/*
 * Makes the pause menu or chat screen occasionally break apart: its widgets are hidden, then drawn
 * falling, tilting and drifting row by row, then each breaks into shards with flashes and sounds,
 * after which the screen is closed. A screen-init listener decides whether to start, and
 * startEffect snapshots the widgets into Fragment records and hooks per-screen input and render
 * listeners. A client tick listener plays the opening sounds and ends the run on timeout or screen
 * change. All state is static and shared, and activeScreen being non-null marks a running effect;
 * every listener checks it, so hooks left on a screen do nothing once it is cleared.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.Shards;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.mrityu.client.mixin.ChatScreenAccessor;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.ui.SaoUi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Occasionally, when the pause menu or the chat screen opens,
 * the interface shatters like glass and falls apart.
 */
public final class Il1l {

    /** Base chance of the effect per occasion. */
    public static final float DEFAULT_CHANCE = 0.40f;
    /** Override of the chance (0..1); negative = use the default. */
    public static float chanceOverride = -1;

    /**
     * One hidden widget plus the fixed random parameters that drive its fall and shattering; index
     * seeds every noise call so a fragment looks the same on every frame.
     */
    private static final class Fragment {
        final AbstractWidget widget;
        final int x;
        final int y;
        final int width;
        final int height;
        /** Ticks before the widget starts to fall. */
        final float delay;
        /** Rotation speed while falling (degrees per tick). */
        final float tilt;
        /** Horizontal drift while falling. */
        final float drift;
        final int index;
        /**
         * Negative means still whole; once shattered it holds the effect age at that moment, and
         * the shard animation is timed from it.
         */
        float fallStart = -1;
        /**
         * Offset the widget had reached when it shattered, used to place the break flash at that
         * spot.
         */
        float fallDx;
        float fallDy;
        Shards shape;

        Fragment(AbstractWidget widget, float delay, float tilt, float drift, int index) {
            this.widget = widget;
            // Bounds are copied at construction so the fall always starts from where the widget
            // stood when the effect began, even if the widget is moved later.
            this.x = widget.getX();
            this.y = widget.getY();
            this.width = widget.getWidth();
            this.height = widget.getHeight();
            this.delay = delay;
            this.tilt = tilt;
            this.drift = drift;
            this.index = index;
        }
    }

    /**
     * Start of the time window that gates the pause menu trigger; resetTimer moves it to the
     * current time.
     */
    private static long lastTriggerMillis = constantLong0();
    /**
     * Weak so a closed screen is not kept alive; it stops the same screen instance from being
     * rolled again when it is re-initialised, for example on resize.
     */
    private static WeakReference<Screen> lastScreen = new WeakReference<>(null);
    /** Whether the effect fired on the last pause menu; it never fires twice in a row. */
    private static boolean pauseRolled = false;
    private static boolean chatRolled = false;

    /**
     * Non-null only while an effect runs; input, render and tick listeners all compare against it.
     */
    private static Screen activeScreen;
    private static long startMillis;
    private static float centerX;
    private static float centerY;
    private static final List<Fragment> fragments = new ArrayList<>();
    private static boolean soundPlayed;
    /**
     * Counts shatter sounds in the current run so no more than four play, however many widgets
     * break.
     */
    private static int sfxPlayed;

    private Il1l() {
    }

    /** Restarts the time window in which the pause menu may trigger the effect. */
    public static void resetTimer() {
        lastTriggerMillis = Util.getMillis();
    }

    public static void register() {
        // Re-init of the running screen, for example after a resize, rebuilds its widgets, so the
        // effect is ended instead of continued.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            if (screen == activeScreen) {
                endEffect(minecraft);
                return;
            }
            // Nothing happens unless IlII.active is true, the screen is a new instance, and a
            // non-spectator player exists; rollChance needs that player for its random source.
            if (!IlII.active || screen == lastScreen.get()
                    || minecraft.player == null || minecraft.player.isSpectator()) {
                return;
            }
            // True while less than constantLong1() milliseconds have passed since
            // lastTriggerMillis, so the pause menu can only trigger inside that window.
            boolean cooldown = Util.getMillis() - lastTriggerMillis < constantLong1();
            if (screen instanceof PauseScreen pause && pause.showsPauseMenu() && cooldown) {
                // The window is consumed by replacing the stored time with constantLong2(),
                // whether or not the roll succeeds.
                lastTriggerMillis = constantLong2();
                lastScreen = new WeakReference<>(screen);
                // If the last pause roll succeeded, this one is false without rolling, so it never
                // fires twice in a row; after a miss the chance applies again.
                pauseRolled = !pauseRolled && rollChance(minecraft);
                if (pauseRolled) {
                    startEffect(minecraft, screen);
                }
                return;
            }
            if (screen instanceof ChatScreen) {
                lastScreen = new WeakReference<>(screen);
                // Same alternation as the pause menu, but chat has no time window.
                chatRolled = !chatRolled && rollChance(minecraft);
                if (chatRolled) {
                    startEffect(minecraft, screen);
                }
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // elapsedTicks() is negative until a start delay passes, so the two sounds play once
            // on the first tick after that delay, not when the screen opens.
            if (activeScreen != null && !soundPlayed && elapsedTicks() >= 0) {
                soundPlayed = true;
                minecraft.getSoundManager().play(SoundApi.effects(
                        SimpleSoundInstance.forUI(lIlII.SOUND_42, 1.0f, 1.0f)));
                minecraft.getSoundManager().play(SoundApi.effects(
                        SimpleSoundInstance.forUI(lIlII.SOUND_11, 1.2f, 0.6f)));
            }
            // Ends the run when another screen is shown or once constantLong3() milliseconds have
            // passed since the start.
            if (activeScreen != null
                    && (minecraft.gui.screen() != activeScreen
                    || Util.getMillis() - startMillis >= constantLong3())) {
                endEffect(minecraft);
            }
        });
    }

    /** Rolls the effect with the chance from {@link #chanceOverride} or the default. */
    private static boolean rollChance(Minecraft minecraft) {
        // Any non-negative override wins, so 0 disables the effect and 1 always fires it; the roll
        // is one nextFloat in [0,1) compared against the chance.
        float chance = chanceOverride >= 0 ? chanceOverride : DEFAULT_CHANCE;
        return minecraft.player.getRandom().nextFloat() < chance;
    }

    private static void startEffect(Minecraft minecraft, Screen screen) {
        activeScreen = screen;
        startMillis = Util.getMillis();
        sfxPlayed = 0;
        fragments.clear();

        // Copied so the loops are unaffected if the screen's widget list changes while they run.
        List<AbstractWidget> widgets = new ArrayList<>(Screens.getWidgets(screen));
        // Bounding box of all widgets, hidden ones included; minY is also the top row used for the
        // fall waves.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (AbstractWidget widget : widgets) {
            minY = Math.min(minY, widget.getY());
            maxY = Math.max(maxY, widget.getY() + widget.getHeight());
            minX = Math.min(minX, widget.getX());
            maxX = Math.max(maxX, widget.getX() + widget.getWidth());
        }
        // With no widgets min stays above max, so the centre falls back to the middle of the
        // screen.
        centerX = minX <= maxX ? (minX + maxX) * 0.5f : screen.width * 0.5f;
        centerY = minY <= maxY ? (minY + maxY) * 0.5f : screen.height * 0.5f;

        int index = 0;
        for (AbstractWidget widget : widgets) {
            // Invisible or zero-sized widgets are skipped and left as they are, so endEffect does
            // not re-show widgets that were already hidden.
            if (!widget.visible || widget.getWidth() <= 0 || widget.getHeight() <= 0) {
                continue;
            }
            if (widget instanceof EditBox box) {
                // The text box gets the value of constantString4(), and its centre replaces the
                // one from the bounding box.
                box.setValue(constantString4());
                centerX = box.getX() + box.getWidth() * 0.5f;
                centerY = box.getY() + box.getHeight() * 0.5f;
            }
            // Widgets fall in waves by row, the topmost first.
            float row = (widget.getY() - minY) / 24.0f;
            float jitter = noise(index, 1);
            fragments.add(new Fragment(widget,
                    3.0f + row * 1.6f + jitter * 2.0f, // Delay before falling (ticks).
                    (noise(index, 2) - 0.5f) * 9.0f,   // Rotation speed.
                    (noise(index, 3) - 0.5f) * 1.6f,   // Horizontal drift speed.
                    index));
            // Hidden and inactive so the screen's own rendering skips it; renderFragments draws it
            // instead.
            widget.visible = false;
            widget.active = false;
            index++;
        }

        if (screen instanceof ChatScreen chat) {
            ((ChatScreenAccessor) chat).mrityu$suggestions().hide();
        }

        // Reset here so the tick listener plays the opening sounds once for this run.
        soundPlayed = false;

        // While the effect lasts, clicks, scrolling and key presses are ignored.
        ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> s != activeScreen);
        ScreenMouseEvents.allowMouseScroll(screen).register((s, x, y, h, v) -> s != activeScreen);
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, key) -> s != activeScreen);

        // Before the screen draws, the whole pose is shaken by a random offset of up to 5 pixels
        // that shrinks linearly to zero over 6 ticks: at age 3 the range is 2.5 pixels
        // horizontally and 1.5 vertically.
        ScreenEvents.beforeExtract(screen).register((s, graphics, mx, my, tick) -> {
            if (s != activeScreen) {
                return;
            }
            float age = elapsedTicks();
            float shake = age < 0 ? 0 : Math.max(0, 1 - age / 6.0f) * 5.0f;
            graphics.pose().pushMatrix();
            graphics.pose().translate(
                    (float) (Math.random() - 0.5) * shake,
                    (float) (Math.random() - 0.5) * shake * 0.6f);
        });
        // Pops the matrix pushed in beforeExtract, which must pair with it, then draws the
        // fragments unshaken on top of the screen.
        ScreenEvents.afterExtract(screen).register((s, graphics, mx, my, tick) -> {
            if (s != activeScreen) {
                return;
            }
            graphics.pose().popMatrix();
            renderFragments(minecraft, s, graphics, tick);
        });
    }

    private static float elapsedTicks() {
        // Milliseconds since start minus a fixed lead-in of constantLong5(), divided by 50 to give
        // ticks at 20 per second; the result is negative during the lead-in.
        return (Util.getMillis() - startMillis - constantLong5()) / 50.0f;
    }

    private static void renderFragments(
            Minecraft minecraft, Screen screen, GuiGraphicsExtractor graphics, float tickDelta) {
        float age = elapsedTicks();
        int screenWidth = screen.width;
        int screenHeight = screen.height;
        // Gravity scales with the screen height.
        float gravity = screenHeight * 0.004f;

        for (Fragment fragment : fragments) {
            // Falling time is clamped at zero, so a widget sits still until its delay passes.
            float t = Math.max(0, age - fragment.delay);
            float dy = 0.5f * gravity * t * t;
            float dx = fragment.drift * t * 2;
            float rotation = (float) Math.toRadians(fragment.tilt * t);

            // After falling long enough or reaching the floor line, the widget shatters into shards.
            if (fragment.fallStart < 0 && age >= 0
                    && (t > 7.0f || fragment.y + dy > screenHeight * 0.86f)) {
                fragment.fallStart = age;
                fragment.fallDx = dx;
                fragment.fallDy = dy;
                // One shard column per 22 pixels of width, at least 2, and one row per 12 pixels
                // of height, at least 1: a 200 by 20 button gives 9 columns and 1 row.
                int cols = Math.max(2, fragment.width / 22);
                int rows = Math.max(1, fragment.height / 12);
                // The shard shape is built once from the widget's position at the moment it
                // breaks, and is anchored at the middle of its bottom edge.
                fragment.shape = Shards.cut(
                        fragment.x + dx, fragment.y + dy, fragment.width, fragment.height,
                        cols, rows,
                        fragment.x + dx + fragment.width * 0.5f,
                        fragment.y + dy + fragment.height,
                        screenHeight, fragment.index + 11);
                // At most four shatter sounds per run; the pitch varies per fragment between 0.9
                // and 1.15.
                if (sfxPlayed < 4) {
                    sfxPlayed++;
                    minecraft.getSoundManager().play(SoundApi.effects(SimpleSoundInstance.forUI(
                            lIlII.SOUND_45, 0.9f + 0.25f * noise(fragment.index, 5), 0.7f)));
                }
            }

            if (fragment.fallStart < 0) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(dx, dy);
                graphics.pose().rotateAbout(rotation,
                        fragment.x + fragment.width * 0.5f, fragment.y + fragment.height * 0.5f);
                // The widget is visible only for this one draw and hidden again right after, so
                // the screen's own pass never draws it. The mouse is passed far outside it so it
                // is not drawn as hovered.
                fragment.widget.visible = true;
                fragment.widget.extractRenderState(graphics, -10000, -10000, tickDelta);
                fragment.widget.visible = false;
                graphics.pose().popMatrix();

                // Cracks appear on the widget before it falls.
                if (age >= 0 && age < fragment.delay + 1.0f) {
                    renderBurst(graphics, fragment, age);
                }
            } else {
                // The shards scatter and fade; a brief flash marks where the widget broke.
                float local = age - fragment.fallStart;
                // Shards stay fully opaque for 6 ticks after the break, then fade linearly to zero
                // at 12 ticks; at 9 ticks alive is 0.5.
                float alive = 1.0f - Mth.clamp((local - 6.0f) / 6.0f, 0, 1);
                fragment.shape.draw(graphics, local, alive, fragment.index % 3 == 0,
                        screenWidth, screenHeight, 0xF2F5F9);
                // The flash over the broken widget starts at 0.8 alpha and fades to zero over 2
                // ticks.
                if (local < 2.0f) {
                    graphics.fill(Math.round(fragment.x + fragment.fallDx), Math.round(fragment.y + fragment.fallDy),
                            Math.round(fragment.x + fragment.fallDx + fragment.width),
                            Math.round(fragment.y + fragment.fallDy + fragment.height),
                            SaoUi.argb(0.8f * (1 - local / 2.0f), 0xFFFAF0));
                }
            }
        }

        // Brief screen flash at the start.
        if (age >= 0 && age < 2.5f) {
            // Full-screen flash starting at 0.35 alpha and falling linearly to zero at 2.5 ticks;
            // at 1.25 ticks it is 0.175.
            float alpha = 0.35f * (1 - age / 2.5f);
            graphics.fill(0, 0, screenWidth, screenHeight,
                    SaoUi.argb(alpha, 0xFFFAF0));
        }
    }

    /** Draws a few jagged crack lines over a widget, fading in. */
    private static void renderBurst(GuiGraphicsExtractor graphics, Fragment fragment, float age) {
        // Cracks fade in over the first 2 ticks of the run; the alpha goes into the top byte above
        // the colour.
        int alpha = (int) (255 * Mth.clamp(age / 2.0f, 0, 1));
        int color = (alpha << 24) | 0x00FFFAF0;
        for (int part = 0; part < 4; part++) {
            // Four crack lines, each at a fixed fraction of the width and covering 60% to 100% of
            // the height, placed somewhere inside the widget.
            int px = fragment.x + Math.round(fragment.width * noise(fragment.index, 20 + part));
            int height = Math.round(fragment.height * (0.6f + 0.4f * noise(fragment.index, 30 + part)));
            int py = fragment.y + Math.round((fragment.height - height) * noise(fragment.index, 40 + part));
            for (int row = 0; row < height; row++) {
                // Each one-pixel step is shifted by -1, 0 or 1 pixel, which makes the line jagged;
                // the seed mixes fragment and line so lines differ.
                int side = Math.round((noise(fragment.index * 31 + part, row) - 0.5f) * 2.0f);
                graphics.fill(px + side, py + row, px + side + 1, py + row + 1, color);
            }
        }
    }

    private static void endEffect(Minecraft minecraft) {
        Screen screen = activeScreen;
        // Cleared first so every listener stops acting on the screen before the widgets are
        // restored.
        activeScreen = null;
        // Restore the hidden widgets.
        for (Fragment fragment : fragments) {
            fragment.widget.visible = true;
            fragment.widget.active = true;
        }
        fragments.clear();
        // The screen is closed only if it is still the one shown, so a screen the player has
        // already switched to is left open.
        if (screen != null && minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
        }
    }

    /** Pseudo-random fraction (0..1) from an integer; deterministic per seed. */
    private static float noise(int seed, int salt) {
        // Integer hash of seed and salt; int overflow wraps as Java defines, and the low 24 bits
        // divided by 2^24 give a value in [0,1), the same for the same arguments every time.
        int hash = seed * 374761393 + salt * 668265263;
        hash = (hash ^ (hash >>> 13)) * 1274126177;
        hash ^= hash >>> 16;
        return (hash & 0xFFFFFF) / 16_777_216.0f;
    }

    /**
     * Turns an encoded char string into a constant: a state is built from the hash of the lookup
     * class name times 31 plus the name's hash, and the XOR applies to that sum. Each char is
     * XORed with the top bits of a linear congruential step. Four chars then form a long, 16 bits
     * each with the first char highest, two form an int, and any other type gets an interned
     * String.
     */
    private static Object y(MethodHandles.Lookup caller, String name, Class<?> type, String encrypted) {
        int state = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x7F80DED3;
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            state = state * 0x41C64E6D + 0x3039;
            chars[i] ^= state >>> 16;
        }
        if (type == long.class) {
            long value = 0;
            for (int i = 0; i < 4; i++) {
                value = value << 16 | chars[i];
            }
            return value;
        }
        if (type == int.class) {
            return (int) (chars[0] << 16 | chars[1]);
        }
        return new String(chars).intern();
    }

    private static long constantLong0() {
        // Slot 0 caches this constant; the first call computes and stores it, and later calls
        // return the stored value or rethrow the stored error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Rlpb", long.class, "\u1c86\u8e6b\u59c2\u65ea"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Looks up the static method y with the signature from bootstrapType, caching the handle in
     * slot 1; a reflective failure is stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        Il1l.class, "y", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slots 2 to 6 cache the remaining constants the same way as slot 0, each with its own name
     * and encoded text.
     */
    private static long constantLong1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "HVSf", long.class, "\uaba0\u7076\u3e49\u39a1"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "wEx", long.class, "\uf082\u47fc\u73f9\u330a"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long constantLong3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "ygRr", long.class, "\u6f77\uf5a6\u2a77\uffec"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String constantString4() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "Zfz", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long constantLong5() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "nzz", long.class, "\u7ae3\ub8f2\u3335\u08ed"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    private static final class Linkage {
        /**
         * Seven slots, one per cached constant or handle; each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored when threads race, and every caller gets
         * that same result back.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every call rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals the third
         * argument; any checked failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result goes through an identity handle of the class in the third
         * argument, so a long result is unboxed and checked as that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, or returns the cause
         * directly if it already is one; other cases become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linked = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(error.getMessage());
            }
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
