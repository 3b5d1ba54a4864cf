/*
 * Keeps per-boss pulse state on the client in a static map keyed by the payload id, fed by
 * handleEvent and aged once per client tick by tick. handleEvent creates or refreshes an entry,
 * plays cues, and places the pulse point around the boss. tick counts down the hold, then fades
 * intensity and drops spent entries. getIntensity and addPostPasses blend each entry's previous
 * and current tick values by the partial tick; addPostPasses emits one post pass per visible boss.
 * Timing windows, shader names, the texture path and the starting pulse tick come lazily from a
 * bootstrap handle and are cached, failures included, in Linkage cells.
 */
package cyou.rimuru.mrityu.client.boss;

import cyou.rimuru.mrityu.Il1lI.I1Il1;
import cyou.rimuru.mrityu.Il1lI.BossRegistry;
import cyou.rimuru.mrityu.Il1lI.RenderContext;
import cyou.rimuru.mrityu.Il1lI.IIIlI;
import cyou.rimuru.mrityu.Il1lI.lIlII;
import cyou.rimuru.mrityu.boss.IlIl;
import cyou.rimuru.rimulib.client.render.PostPass;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

/**
 * Client state for the visible boss pulse, with the render-side decay and
 * post-processing mapping.
 */
public final class BossPulse {
    /**
     * Entries live while intensity or hold is above zero; tick removes them and clears the whole
     * map when no level is loaded.
     */
    private static final Map<Integer, PulseState> TRACKED = new HashMap<>();
    /**
     * Shared across all bosses, so the rapid-burst check in handleEvent compares against the last
     * pulse from any boss.
     */
    private static long lastEventMillis = initialMillis();
    /**
     * Client ticks since class load, incremented even without a level; drives pulse age and spin
     * in addPostPasses.
     */
    private static long tickCount;

    private BossPulse() {
    }

    /**
     * A payload with zero intensity, no hold and no pulse flag is ignored for an unknown id but
     * still overwrites an existing entry.
     */
    public static void handleEvent(final I1Il1 payload) {
        final Minecraft mc = Minecraft.getInstance();
        PulseState state = TRACKED.get(payload.do__3());
        cyou.rimuru.mrityu.boss.II1l boss = BossRegistry.find(mc, payload.do__3());
        if (state == null) {
            if (payload.do__4() <= 0.0F && payload.if_() <= 0 && !payload.do__5()) {
                // nothing to track
                return;
            }
            state = new PulseState();
            TRACKED.put(payload.do__3(), state);
            // first time this boss is tracked: play the appearance cues
            if (boss != null) {
                playSound(lIlII.SOUND_31, boss.position(), 4.0F, 0.7F);
                playSound(lIlII.SOUND_5, boss.position(), 3.0F, 0.6F);
            }
        }
        // Setting both values equal makes the render blend jump straight to the new intensity
        // instead of interpolating from the old one.
        state.intensity = payload.do__4();
        state.lastIntensity = payload.do__4();
        state.holdTicks = payload.if_();
        // Restarts the 60-tick idle timeout in tick.
        state.idleTicks = 0;
        // A fresh hold re-arms the one-time fade cue in tick.
        if (state.holdTicks > 0) {
            state.alerted = false;
        }
        if (payload.do__5()) {
            final long now = Util.getMillis();
            // True when this pulse follows the previous one, from any boss, within pulseWindowMs.
            final boolean rapid = (now - lastEventMillis) < pulseWindowMs();
            lastEventMillis = now;
            Vec3 pos = new Vec3(payload.if__2(), payload.for_(), payload.int_());
            if (boss != null) {
                final Vec3 center = IlIl.elevate(boss.position());
                final Vec3 delta = pos.subtract(center);
                // Example: delta (3,0,4) from center and radius 1 gives max(1,2)=2 along
                // (0.6,0,0.8), so the point lands at center+(1.2,0,1.6).
                final double radius = IlIl.liftFor(state.intensity);
                // pulse at the boss center: push it up by the radius, otherwise keep it at least 2 blocks out
                pos = delta.lengthSqr() < 1.0E-4
                        ? center.add(0.0, radius, 0.0)
                        : center.add(delta.normalize().scale(Math.max(radius, 2.0)));
            }
            state.position = pos;
            // Stamped so addPostPasses can report the pulse age in seconds.
            state.lastPulseTick = tickCount;
            DamageNumbers.addBossPopup(pos);
            if (rapid) {
                // second burst within the window
                playSound(lIlII.SOUND_35, pos, 4.0F, 0.94F + (float) Math.random() * 0.12F);
            } else {
                playSound(lIlII.SOUND_34, pos, 5.0F, 0.97F + (float) Math.random() * 0.06F);
            }
            IIIlI.addShake(pos, 0.25F, 90.0D);
        }
    }

    public static void tick(final Minecraft mc) {
        // Snapshot first so the render lerp runs from this tick's starting value to its ending
        // value.
        tickCount++;
        if (mc.level == null) {
            TRACKED.clear();
            return;
        }
        final Iterator<Map.Entry<Integer, PulseState>> iterator = TRACKED.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Integer, PulseState> entry = iterator.next();
            final PulseState state = entry.getValue();
            state.lastIntensity = state.intensity;
            state.idleTicks++;
            // Caps any hold at about 61 ticks without a fresh event.
            if (state.idleTicks > 60) {
                state.holdTicks = 0;
            }
            if (state.holdTicks > 0) {
                state.holdTicks--;
            } else {
                // alerted makes the fade cue play once each time a hold runs out, not on every
                // decay tick.
                if (!state.alerted) {
                    state.alerted = true;
                    final cyou.rimuru.mrityu.boss.II1l boss = BossRegistry.find(mc, entry.getKey());
                    if (boss != null && state.intensity > 0.0F) {
                        // hold ran out: play the fade cue once
                        playSound(lIlII.SOUND_33, boss.position(), 4.0F, 0.6F);
                    }
                }
                // Fades 0.01 per tick, so intensity 1.0 takes about 100 ticks to reach zero.
                state.intensity = Math.max(0.0F, state.intensity - 0.01F);
            }
            // An entry at zero intensity survives while its hold is still counting down.
            if (state.intensity <= 0.0F && state.holdTicks <= 0) {
                iterator.remove();
            }
        }
    }

    public static void clear() {
        TRACKED.clear();
    }

    public static boolean isActive() {
        // Stays true for activeWindowMs after the last pulse event even once every entry is gone.
        return !TRACKED.isEmpty() || Util.getMillis() - lastEventMillis < activeWindowMs();
    }

    public static boolean hasTracked() {
        return !TRACKED.isEmpty();
    }

    public static float getIntensity(final int id, final float partial) {
        final PulseState state = TRACKED.get(id);
        // Unknown ids read as zero.
        return state == null ? 0.0F : Mth.lerp(partial, state.lastIntensity, state.intensity);
    }

    public static void addPostPasses(final RenderContext context, final List<PostPass> passes) {
        if (TRACKED.isEmpty()) {
            return;
        }
        final Minecraft mc = context.minecraft();
        for (final Map.Entry<Integer, PulseState> entry : TRACKED.entrySet()) {
            final cyou.rimuru.mrityu.boss.II1l boss = BossRegistry.find(mc, entry.getKey());
            final PulseState state = entry.getValue();
            if (boss == null) {
                continue;
            }
            final float intensity = Mth.lerp(context.partialTick(), state.lastIntensity, state.intensity);
            final float radius = (float) IlIl.liftFor(intensity);
            // Bosses whose lifted radius falls under 0.05 add no pass.
            if (radius < 0.05F) {
                continue;
            }
            final Vec3 bossScreen = context.transform(IlIl.elevate(boss.getPosition(context.partialTick())));
            final Vec3 pulseScreen = context.transform(state.position);
            // A negative lastPulseTick means no pulse has been placed, reported as -1; otherwise
            // ticks are turned into seconds, e.g. 30 ticks later at partial 0.5 gives 1.525.
            final float age = state.lastPulseTick < 0L
                    ? -1.0F
                    : (tickCount - state.lastPulseTick + context.partialTick()) / 20.0F;
            // Sixteen vec4 slots; only the first two are filled (boss screen xyz plus radius,
            // pulse screen xyz plus age), the rest stay zero.
            final float[] positions = new float[64];
            positions[0] = (float) bossScreen.x;
            positions[1] = (float) bossScreen.y;
            positions[2] = (float) bossScreen.z;
            positions[3] = radius;
            positions[4] = (float) pulseScreen.x;
            positions[5] = (float) pulseScreen.y;
            positions[6] = (float) pulseScreen.z;
            positions[7] = age;
            // Seconds times SPIN_RATE, wrapped to one turn; e.g. 200 ticks gives 10 s and 0.6 rad.
            final float spin = (float) (((tickCount + context.partialTick()) / 20.0) * SPIN_RATE % (Math.PI * 2.0));
            final float previewCue = 1.0F - intensity;
            // Each pass's lambda captures its own arrays, so several bosses yield independent
            // passes in the order the map iterates.
            passes.add(new PostPass(passName(), set -> {
                set.vec4s(positionsUniform(), positions);
                set.f4(paramsUniform(), spin, previewCue, 0.0F, 0.0F);
                set.texture(samplerUniform(), texturePath());
            }));
        }
    }

    /**
     * Spin in radians per second of client ticks.
     */
    private static final double SPIN_RATE = 0.06D;

    /**
     * Plays positional, non-looping, non-relative sound in the hostile category with linear
     * falloff.
     */
    private static void playSound(final SoundEvent sound, final Vec3 pos, final float volume, final float pitch) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                sound.location(), SoundSource.HOSTILE, volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.LINEAR, pos.x, pos.y, pos.z, false));
    }

    /**
     * Matches bootstrapType: seeds from the lookup class name and the requested name, advances a
     * linear congruential step per char and XORs in its upper bits. A long packs the first four
     * chars high to low, an int the first two, anything else is returned as an interned string.
     */
    private static Object kCE(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        int seed = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x6de363d6;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= (seed >>> 16);
        }
        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32)
                    | ((long) chars[2] << 16) | (long) chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Cell 0; an error from bootstrapHandle is thrown inside the try, so it is cached here as
     * well.
     */
    private static long initialMillis() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
        }
        return (long) linked.get();
    }

    /**
     * Cell 1; reflective failures are mapped to LinkageError so that every later call rethrows the
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BossPulse.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
            catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    /**
     * Cell 2; limit in milliseconds for counting a pulse as a rapid follow-up.
     */
    private static long pulseWindowMs() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(2, null, e); }
        }
        return (long) linked.get();
    }

    /**
     * Cell 3; how long isActive stays true after the last pulse event.
     */
    private static long activeWindowMs() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(3, null, e); }
        }
        return (long) linked.get();
    }

    /**
     * Cells 4 to 8 follow the same pattern, each yielding a String used when building the post
     * pass.
     */
    private static String passName() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(4, null, e); }
        }
        return (String) linked.get();
    }

    private static String positionsUniform() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(5, null, e); }
        }
        return (String) linked.get();
    }

    private static String paramsUniform() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(6, null, e); }
        }
        return (String) linked.get();
    }

    private static String samplerUniform() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(7, null, e); }
        }
        return (String) linked.get();
    }

    private static String texturePath() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) { linked = Linkage.keep(8, null, e); }
        }
        return (String) linked.get();
    }

    /**
     * Mutable per-boss record, owned by TRACKED and mutated only through the outer class's static
     * methods.
     */
    private static final class PulseState {
        float intensity;
        /**
         * Value from the start of the current tick, used as the lerp origin.
         */
        float lastIntensity;
        int holdTicks;
        /**
         * Ticks since the last event for this boss; resets in handleEvent.
         */
        int idleTicks;
        long lastPulseTick = initialPulseTick();
        /**
         * Stays at the origin until the first pulse sets it.
         */
        Vec3 position = Vec3.ZERO;
        boolean alerted;

        /**
         * Same scheme as kCE with a different seed constant, so values meant for one class do not
         * unmask correctly in the other.
         */
        private static Object L(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        int seed = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0x6de42e7a;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            seed = seed * 1103515245 + 12345;
            chars[i] ^= (seed >>> 16);
        }
        if (type == long.class) {
            return ((long) chars[0] << 48) | ((long) chars[1] << 32)
                    | ((long) chars[2] << 16) | (long) chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }
        /**
         * Cell 9, resolved through PulseState's own bootstrap handle, once per process rather than
         * per instance.
         */
        private static long initialPulseTick() {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null);
                } catch (LinkageError e) { linked = Linkage.keep(9, null, e); }
            }
            return (long) linked.get();
        }

        /**
         * Cell 10; looks up the bootstrap in PulseState, not in the outer class.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10, MethodHandles.lookup().findStatic(PulseState.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException e) { linked = Linkage.keep(10, null, Linkage.failure(e)); }
                catch (LinkageError e) { linked = Linkage.keep(10, null, e); }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
        }
    }

    private static final class Linkage {
        /**
         * Eleven slots: 0 to 8 serve the outer class, 9 and 10 serve PulseState.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets the first stored result win when threads race; the loser gets the
         * winner's cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown on every call, so a failed cell never retries.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Non-Error throwables from the bootstrap come back wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite callSite)) throw new ClassCastException();
                if (!callSite.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Passes the bootstrap result through an identity handle of the requested class, so a
         * value of the wrong type surfaces as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Returns an existing LinkageError cause as is; otherwise the exception type picks the
         * error, defaulting to IncompatibleClassChangeError, with the underlying cause attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError linkage) return linkage;
            LinkageError mapped = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) mapped = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) mapped = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) mapped = new NoSuchFieldError(cause.getMessage());
            mapped.initCause(cause.getCause() == null ? cause : cause.getCause());
            return mapped;
        }
        /**
         * Throws any Throwable without declaring it; the return type lets a caller write throw
         * pass(t).
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
