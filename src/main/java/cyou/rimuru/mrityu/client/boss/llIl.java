/*
 * Drives a client-side boss effect from server packets: do__2 starts, refreshes or stops it,
 * clientTick advances its timers once per client tick, and do__6 turns the current state into a
 * post-processing pass whose uniforms carry an anchor, a head position and an intensity. All state
 * is held in static fields shared by these methods, so only one effect runs at a time. A positive
 * packet state arms it, the count then holds at 1 until more than 60 further ticks pass or a
 * non-positive packet arrives, and stopping begins an 8-tick fade. The pass and uniform names are
 * resolved lazily and cached per slot in Linkage.cells.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.boss.II1l;
import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.Il1lI.RenderContext;
import cyou.rimuru.mrityu.Il1lI.IIIlI;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.rimulib.client.api.SoundApi;
import cyou.rimuru.rimulib.client.render.PostPass;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

public final class llIl {
    /**
     * Peak of the quadratic ramp in intensity; at progress 0.5 the value is 520 * 0.25 = 130.
     */
    private static final float INTENSITY_SCALE = 520.0f;
    /**
     * Returned once the ramp reaches full progress, in place of a point on the curve.
     */
    private static final float SATURATED_INTENSITY = 1.0E6f;
    private static final float ANCHOR_SIZE = 12.0f;
    private static final float UNUSED_SCALE = 2.5f;
    private static final int MAX_IDLE_TICKS = 60;
    /**
     * Remaining active ticks as last set by a packet; it counts down to 1 and then stays there
     * while holdTicks grows, and zero or less means inactive.
     */
    private static volatile int activeTicks;
    /**
     * Ticks since the effect started; it drives the intensity ramp and decides whether stopActive
     * still stops the loop sound (below 90).
     */
    private static int elapsedTicks;
    /**
     * Fade progress after a stop: -1 means no fade, and 0 to 8 counts up one per tick, with
     * rendering ending at 8.
     */
    private static int fadeTicks = -1;
    /**
     * Ticks spent at activeTicks == 1 with no fresh packet; every positive packet sets it back to
     * 0.
     */
    private static int holdTicks;
    /**
     * Id looked up in BossRegistry for the live position; -1 after reset.
     */
    private static int bossId = -1;
    /**
     * Position from the starting packet, used as the anchor while active or when the boss is not
     * found.
     */
    private static Vec3 origin = Vec3.ZERO;
    /**
     * When set, the timers still run but the shake, the sounds, the fade and the rendering are
     * skipped.
     */
    private static boolean silent;
    /**
     * Handle to the looping sound so it can be stopped later; null when none is held.
     */
    private static SoundInstance loopSound;

    private llIl() {
    }

    /**
     * The instance returned by SoundApi.effects is the one played and returned, so callers can
     * keep it and later pass it to the sound manager's stop.
     */
    private static SoundInstance playUi(SoundEvent event) {
        SoundInstance sound = SoundApi.effects(SimpleSoundInstance.forUI(event, 1.0f, 1.0f));
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /**
     * Example: a packet with state 40 while inactive resets the counters, records the boss, origin
     * and silent flag, starts the effects and sets activeTicks to 40; a second one while active
     * only sets activeTicks and holdTicks, keeping elapsedTicks and origin.
     */
    public static void do__2(BossPacket packet) {
        if (packet.state() > 0) {
            if (activeTicks <= 0) {
                elapsedTicks = 0;
                fadeTicks = -1;
                bossId = packet.bossId();
                origin = new Vec3(packet.x(), packet.y(), packet.z());
                silent = packet.silent();
                startEffects(Minecraft.getInstance());
            }
            activeTicks = packet.state();
            holdTicks = 0;
            return;
        }
        // A stop packet while idle does nothing, so it cannot replay the end sound or restart the
        // fade.
        if (activeTicks > 0) {
            stopActive();
        }
    }

    private static void startEffects(Minecraft mc) {
        // The container is closed even for silent effects, because the silent check comes after
        // it.
        if (mc.player != null && (mc.gui.screen() instanceof AbstractContainerScreen)) {
            mc.player.closeContainer();
        }
        if (silent) {
            return;
        }
        IIIlI.addShake(origin, 0.4f, 200.0d);
        playUi(lIlII.START);
        loopSound = playUi(lIlII.LOOP);
    }

    private static void stopActive() {
        // The loop is stopped only if fewer than 90 ticks have elapsed; otherwise the handle is
        // dropped without a stop call.
        if (loopSound != null && elapsedTicks < 90) {
            Minecraft.getInstance().getSoundManager().stop(loopSound);
        }
        loopSound = null;
        activeTicks = 0;
        holdTicks = 0;
        // Silent effects set fadeTicks to -1, so isRendering turns false at once; otherwise
        // fadeTicks 0 starts the 8-tick fade.
        if (silent) {
            fadeTicks = -1;
            return;
        }
        fadeTicks = 0;
        playUi(lIlII.END);
    }

    /**
     * Example: with activeTicks 3, two ticks bring it to 1 and raise elapsedTicks by 2; then
     * holdTicks climbs, and on the 61st tick at 1 stopActive runs, after which fadeTicks goes from
     * 0 to 8 and stays.
     */
    public static void clientTick(Minecraft mc) {
        // With no level loaded, all state is cleared and the loop is stopped instead of ticking.
        if (mc.level == null) {
            reset();
            return;
        }
        if (activeTicks > 1) {
            activeTicks--;
            elapsedTicks++;
        } else if (activeTicks == 1) {
            elapsedTicks++;
            holdTicks++;
            if (holdTicks > 60) {
                stopActive();
            }
        } else if (fadeTicks >= 0 && fadeTicks < 8) {
            fadeTicks++;
        }
    }

    public static boolean isActive() {
        return activeTicks > 0;
    }

    /**
     * True through the active phase and the fade, and never for a silent effect.
     */
    public static boolean isRendering() {
        if (silent) {
            return false;
        }
        return activeTicks > 0 || (fadeTicks >= 0 && fadeTicks < 8);
    }

    /**
     * Ramp in: p = (elapsed + partial) / 8 and the result is 520 * p², so elapsed 4 gives 130 and
     * p >= 1 gives the saturated value. Fade out mirrors it: p = 1 - min(1, (fade + partial) / 8),
     * so fade 4 gives 130 and fade 8 gives 0.
     */
    private static float intensity(float partialTick) {
        if (activeTicks > 0) {
            float progress = (elapsedTicks + partialTick) / 8.0f;
            if (progress >= 1.0f) {
                return SATURATED_INTENSITY;
            }
            return INTENSITY_SCALE * progress * progress;
        }
        float progress2 = 1.0f - Math.min(1.0f, (fadeTicks + partialTick) / 8.0f);
        return INTENSITY_SCALE * progress2 * progress2;
    }

    public static void do__6(RenderContext ctx, List<PostPass> out) {
        if (!isRendering()) {
            return;
        }
        II1l boss = BossRegistry.find(ctx.minecraft(), bossId);
        Vec3 live = boss == null ? null : boss.getPosition(ctx.partialTick());
        // While active, or when the boss is missing, the anchor is the stored origin; during the
        // fade it comes from the live position through II1l.rotateOffset.
        Vec3 localFallback = (activeTicks > 0 || live == null) ? origin : II1l.rotateOffset(live, boss.else_, II1l.FIRST_ANCHOR);
        Vec3 anchor = ctx.transform(localFallback);
        // The head point sits 12 blocks above the boss, and headVisible 0 flags that no boss was
        // found.
        Vec3 headAnchor = live == null ? Vec3.ZERO : ctx.transform(live.add(0.0d, 12.0d, 0.0d));
        float intensity = intensity(ctx.partialTick());
        float headVisible = live == null ? 0.0f : 1.0f;
        float anchorX = 12.0f;
        float anchorY = 14.5f;
        float anchorZ = 12.0f;
        // The lambda captures this frame's locals, so the uniforms get the values computed here.
        out.add(new PostPass(passName(), uniforms -> {
            uniforms.f4(anchorUniform(), (float) anchor.x, (float) anchor.y, (float) anchor.z, intensity);
            uniforms.f4(headUniform(), (float) headAnchor.x, (float) headAnchor.y, (float) headAnchor.z, headVisible);
            uniforms.f4(sizeUniform(), anchorX, anchorY, anchorZ, 0.0f);
        }));
    }

    /**
     * Unlike stopActive, this always stops the loop, starts no fade and forgets the boss id and
     * silent flag; elapsedTicks and origin are overwritten at the next start.
     */
    public static void reset() {
        if (loopSound != null) {
            Minecraft.getInstance().getSoundManager().stop(loopSound);
            loopSound = null;
        }
        activeTicks = 0;
        fadeTicks = -1;
        holdTicks = 0;
        bossId = -1;
        silent = false;
    }

    // Decodes a scrambled constant into a long, an int or an interned string, depending on the requested type.
    private static Object W(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The seed mixes the class-name hash, the member-name hash and a fixed constant. Each char
        // is XORed with the high 16 bits of a linear congruential step, so the result depends on
        // both names. A long is built from the first four decoded chars as 16-bit pieces, and an
        // int from the first two.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6c44494c;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = (seed * 1103515245) + 12345;
            chars[index] = (char) (chars[index] ^ (seed >>> 16));
        }
        if (type == Long.TYPE) {
            return Long.valueOf(((long) chars[0] << 48) | ((long) chars[1] << 32) | ((long) chars[2] << 16) | chars[3]);
        }
        if (type == Integer.TYPE) {
            return Integer.valueOf((chars[0] << 16) | chars[1]);
        }
        return new String(chars).intern();
    }

    /**
     * Each accessor resolves its value once into its own Linkage slot; a failure is cached too, so
     * every later call rethrows the same LinkageError instead of retrying.
     */
    private static String passName() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * Slot 1 holds the handle to the decoding bootstrap that slots 0, 2, 3 and 4 all use;
     * reflective failures are mapped to a LinkageError by Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(llIl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                linked = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches W's parameters (Lookup, String, Class, String) returning Object.
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class});
    }

    private static String anchorUniform() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String headUniform() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        return (String) linked.get();
    }

    private static String sizeUniform() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (String) linked.get();
    }

    /**
     * Five lazily filled cells, each holding either a resolved value or the error raised while
     * producing it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result if two threads race, and the stored cell
            // is returned so all callers share it.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Requires a CallSite whose target type equals args[2]; any non-Error failure is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... args) {
            try {
                Object site = method.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                // After the check on the first parameter, the result passes through identity of
                // the requested type (args[2]), so a result of the wrong type fails with a cast
                // error wrapped in BootstrapMethodError.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback, and the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked by way of the generic type parameter; the return type
         * lets a call be written after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
