/*
 * Drives client-side arena ambience from a per-tick call. Each `tick` recomputes `active` through
 * `shouldPlay`, starts one `LoopingSound` whose own tick fades it in or out from that shared flag,
 * and counts down a randomized delay before playing a one-shot accent. The two sound identifiers
 * come from `constant$0`..`constant$3`, which resolve once through `handle$0` and `EyN`. Each
 * result is cached in `Linkage` cells, and a failure is cached too and rethrown on every later
 * call. `stop` clears the loop, the countdown and the flag together.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side ambience. While {@link #shouldPlay} holds, a looping sound fades in (and fades out
 * and stops once it no longer holds), and a one-shot ambient accent plays every
 * {@link #minDelayTicks} to {@link #minDelayTicks}+{@link #delayRange} ticks at a position picked
 * by {@link ArenaLayout}.
 *
 * Activation requires a player and level, a valid state from {@link ClientArenaState}, {@code ClientArenaState.getPhase()}
 * being 0 or 1, the player's eye position passing {@code ArenaLayout.inArena}, and a sky brightness at
 * the eyes of at most {@link #brightnessMax}.
 */
public final class AmbientSoundController {

    /**
     * Both identifiers are built during class initialization, so the four constant lookups run
     * then and any linkage error surfaces at that point.
     */
    private static final Identifier loopSound = Identifier.fromNamespaceAndPath(constant$0(), constant$1());
    private static final Identifier ambientSound = Identifier.fromNamespaceAndPath(constant$2(), constant$3());

    /** Ambience only plays where the sky brightness at the player's eyes is at most this level. */
    private static final int brightnessMax = 4;
    /** Minimum ticks between ambient accent sounds. */
    private static final int minDelayTicks = 400;
    /** Randomized addition to the minimum delay, producing 400-900 ticks, about 20-45 seconds. */
    private static final int delayRange = 500;
    private static final float maxDistance = 40.0F;

    /**
     * One shared generator supplies the accent delay, the accent's position index and its pitch.
     */
    private static final RandomSource random = RandomSource.create();

    /**
     * Holds the current loop, and goes back to null once the sound manager reports it stopped.
     */
    private static LoopingSound loop;
    /**
     * A value of -1 means no countdown is running, and the next active tick draws a fresh delay.
     */
    private static int ticksUntilAmbient = -1;
    /**
     * Written at the start of each `tick` and read by `LoopingSound.tick` to choose between fading
     * in and fading out.
     */
    private static boolean active;

    private AmbientSoundController() {
    }

    /**
     * `tick` expects to be called once per client tick. The loop and the accent both depend on the
     * `active` value computed here.
     */
    public static void tick(Minecraft client) {
        active = shouldPlay(client);

        // Dropping a stopped loop lets a new one start if the conditions hold again after a full
        // fade-out.
        if (loop != null && loop.isStopped()) loop = null;
        // Only start the loop when its sound event is registered.
        if (active && loop == null && client.getSoundManager().getSoundEvent(loopSound) != null) {
            loop = new LoopingSound();
            client.getSoundManager().play(loop);
        }

        // Resetting the counter means leaving and re-entering the arena restarts the wait instead
        // of resuming it.
        if (!active) {
            ticksUntilAmbient = -1;
            return;
        }

        // The first active tick draws 400 plus `nextInt(501)`, giving 400 to 900 ticks.
        if (ticksUntilAmbient < 0) ticksUntilAmbient = minDelayTicks + random.nextInt(delayRange + 1);
        // Worked example: a draw of 400 becomes 399 on the same tick, so the accent plays on the
        // 400th consecutive active tick, when the counter reaches 0.
        if (--ticksUntilAmbient > 0) return;
        // The countdown is cleared before the registration check below, so an unregistered accent
        // still starts a new wait on the next tick.
        ticksUntilAmbient = -1;

        if (client.getSoundManager().getSoundEvent(ambientSound) == null) return;
        // One of the indices 0 to 7 is passed to `ArenaLayout.orbCenter`, together with the base
        // height from `ClientArenaState`.
        Vec3 position = ArenaLayout.orbCenter(random.nextInt(8),
                ClientArenaState.getBaseY());
        // The pitch is 0.94 plus 0.12 times a value in [0, 1), so it falls in 0.94 to 1.06. There
        // is no attenuation, so the accent is heard at full volume however far its position is.
        client.getSoundManager().play(new SimpleSoundInstance(ambientSound, SoundSource.AMBIENT,
                1.0F, 0.94F + 0.12F * random.nextFloat(),
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, position.x, position.y,
                position.z, false));
    }

    /**
     * Stops the loop immediately rather than fading it. The next `tick` recomputes everything from
     * scratch.
     */
    static void stop() {
        if (loop != null) {
            Minecraft.getInstance().getSoundManager().stop(loop);
            loop = null;
        }
        ticksUntilAmbient = -1;
        active = false;
    }

    private static boolean shouldPlay(Minecraft client) {
        int timeState = ClientArenaState.getBaseY();
        int weatherState = ClientArenaState.getPhase();
        // A base height of -1 or a state that is not fresh counts as having no arena data.
        if (client.player == null || client.level == null || timeState == -1 || !ClientArenaState.isFresh() || (weatherState != 0 && weatherState != 1))
            return false;

        Vec3 eyePosition = client.player.getEyePosition();
        // The sky light is sampled at the block containing the player's eyes, the same point used
        // for the arena test.
        return ArenaLayout.inArena(eyePosition, timeState) && client.level.getBrightness(LightLayer.SKY, BlockPos.containing(eyePosition)) <= brightnessMax;
    }

    /**
     * Unmasks `encoded` by XORing each char with bits 16 and up of a linear congruential sequence.
     * The sequence is seeded from the lookup class name and `name`. The same class, name and text
     * always give the same output.
     */
    private static Object EyN(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // Because `+` binds tighter than `^`, the constant is XORed into the sum rather than into
        // `name.hashCode()` alone.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x28593fc1;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // A long is packed from the first four unmasked chars and an int from the first two, so
        // shorter input throws an index exception.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Resolves through the shared handle in cell 1 and caches the string in cell 0. The other
     * three constants use cells 2, 3 and 4 the same way.
     */
    private static String constant$0() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A reflective failure is converted by `Linkage.failure` into a `LinkageError`, so it is
     * cached and rethrown like any other linkage error.
     */
    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AmbientSoundController.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This signature matches `EyN`: a lookup, a name, a type and an encoded string, returning
     * `Object`.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String constant$1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$2() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String constant$3() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * A single looping instance whose volume follows the shared `active` flag instead of being
     * restarted.
     */
    private static final class LoopingSound extends AbstractTickableSoundInstance {
        /**
         * The fade runs from 0 to 1 and drives the volume.
         */
        private float fade;

        LoopingSound() {
            super(SoundEvent.createVariableRangeEvent(loopSound), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            volume = 0.001F;
            // Making the sound relative with no attenuation keeps it at a constant level wherever
            // the player moves.
            relative = true;
            attenuation = Attenuation.NONE;
        }

        @Override
        public void tick() {
            // In phase 2 the rate is 0.2 per tick, a full fade in about 5 ticks. Otherwise it is
            // 0.025, about 40 ticks.
            float rate = ClientArenaState.getPhase() == 2 ? 0.2F : 0.025F;
            fade = active ? Math.min(1.0F, fade + rate) : Math.max(0.0F, fade - rate);
            // This `stop()` resolves to the inherited instance method, not the outer static
            // `stop`, so only this sound ends and the outer state is left alone.
            if (!active && fade <= 0.0F) {
                stop();
                return;
            }
            // The volume floor matches the constructor's starting volume while the fade sits at 0.
            volume = Math.max(0.001F, fade);
        }
    }

    /** Cached lazy link cell: `null` = unlinked, else the bound value or the linkage error it failed with (rethrown on every later lookup). */
    private static final class Linkage {
        /**
         * Five cells: indices 0, 2, 3 and 4 hold the constant strings, and index 1 holds the
         * shared method handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * `compareAndSet` lets the first writer win a race, and every caller returns the stored
         * cell, so all callers see one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        /**
         * Checks that `bootstrap` takes a `Lookup` first and at least two parameters. The result
         * is then passed through an identity of `args[2]` so it is cast to that type. Errors
         * propagate unchanged, and other throwables are wrapped in `BootstrapMethodError`.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        /**
         * A `LinkageError` cause is returned as is. Otherwise the exception type picks the error
         * subtype, with `IncompatibleClassChangeError` as the default.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError bridged = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) bridged = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) bridged = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) bridged = new NoSuchFieldError(failure.getMessage());
            // The underlying cause is kept when present, or else the exception itself.
            bridged.initCause(failure.getCause() == null ? failure : failure.getCause());
            return bridged;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
