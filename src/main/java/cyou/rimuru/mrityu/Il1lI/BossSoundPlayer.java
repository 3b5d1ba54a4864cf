/*
 * Plays one hostile-category sound for a FightClockEffect owner and can cut it short. tick()
 * starts the sound on tick 0 when the owner's clockTime value is a number no greater than 6. The
 * volume comes from the player's horizontal distance to the owner's do__3 position. stop() cancels
 * the sound only while the owner's clock() cast reports an interruption. The sound identifier is
 * built once, at class initialization, from two strings that namespace() and path() get by running
 * a static bootstrap method through a method handle; each result, or its LinkageError, is cached
 * in a Linkage slot for reuse.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class BossSoundPlayer {
    /**
     * Built during class initialization, so any LinkageError cached by namespace() or path() is
     * thrown here and the class fails to initialize.
     */
    private static final Identifier SOUND = Identifier.fromNamespaceAndPath(namespace(), path());
    private static final float MAX_DISTANCE = 6.0f;

    private final FightClockEffect owner;
    /**
     * Held so stop() can cancel this exact sound; null before tick 0, when the owner was too far,
     * and after stop().
     */
    private SoundInstance soundInstance;
    /**
     * Set at most once, so the sound is attempted a single time per player, whether or not it
     * actually played.
     */
    private boolean started;

    BossSoundPlayer(FightClockEffect owner) {
        this.owner = owner;
    }

    // Plays the sound once, on the first tick, if the owner is close enough.
    void tick(int tickCount) {
        if (tickCount != 0 || this.started) {
            return;
        }
        // Latched before the distance check, so an owner that is too far away on tick 0 is never
        // retried on later ticks.
        this.started = true;
        float distance = this.owner.clockTime(1.0f);
        // A NaN value fails every comparison, so it is rejected here; otherwise NaN would pass the
        // > 6 test and play the sound.
        if (Float.isNaN(distance) || distance > MAX_DISTANCE) {
            return;
        }
        // Arguments are volume, pitch 1.0, not looping, no delay, no attenuation, and coordinates
        // 0,0,0 relative to the listener, so loudness depends only on volume().
        this.soundInstance = new SimpleSoundInstance(
                SOUND, SoundSource.HOSTILE, this.volume(), 1.0f, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        Minecraft.getInstance().getSoundManager().play(this.soundInstance);
    }

    void stop() {
        // A cast that is null or not interrupted leaves the sound to finish on its own, but the
        // reference is still dropped below.
        cyou.rimuru.mrityu.client.boss.BossCasts.Cast f = this.owner.clock();
        if (this.soundInstance != null && f != null && f.isInterrupted()) {
            Minecraft.getInstance().getSoundManager().stop(this.soundInstance);
        }
        // Cleared in every case so a second stop() does nothing; tick() will not replay, because
        // started stays true.
        this.soundInstance = null;
    }

    // Volume falls off with horizontal distance from the center, kept between 0.35 and 1.0.
    private float volume() {
        Vec3 player = this.owner.playerPosition(1.0f);
        Vec3 center = this.owner.do__3;
        // Horizontal distance d gives 1.25 - d/800. At d=400 that is 0.75; up to d=200 the result
        // clamps to 1.0, and from d=720 on it clamps to 0.35.
        return (float) Mth.clamp(1.25 - Math.sqrt((player.x - center.x) * (player.x - center.x)
                + (player.z - center.z) * (player.z - center.z)) / 800.0, 0.35, 1.0);
    }

    // Decodes an encoded constant into a long, an int or a string, depending on the requested type.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, Class<?> type, String arg) {
        // The seed mixes the caller class name hash, the constant's name hash and a fixed value:
        // (classHash*31 + nameHash) ^ constant.
        int k = caller.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x8299C80E;
        char[] value = arg.toCharArray();
        for (int i = 0; i < value.length; i++) {
            // Linear congruential step; bits 16 to 31 of each new state are XORed into the
            // matching char.
            k = k * 1103515245 + 12345;
            value[i] ^= k >>> 16;
        }
        if (type == long.class) {
            // A long is rebuilt from the first four decoded chars, 16 bits each, with char 0 in
            // the top bits; an int uses the first two chars the same way.
            return (long) value[0] << 48 | (long) value[1] << 32 | (long) value[2] << 16 | value[3];
        }
        if (type == int.class) {
            return value[0] << 16 | value[1];
        }
        return new String(value).intern();
    }

    private static String namespace() {
        // Slot 0 of Linkage.cells caches the namespace string or the error that came from
        // resolving it.
        Linkage s = Linkage.cells.get(0);
        if (s == null) {
            try {
                // Linkage.constant checks the handle's shape, invokes it, and passes the result
                // through an identity handle of type String.
                s = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                s = Linkage.keep(0, null, e);
            }
        }
        // Throws the cached LinkageError on every call if resolution failed.
        return (String) s.get();
    }

    private static MethodHandle bootstrapHandle() {
        Linkage s = Linkage.cells.get(1);
        if (s == null) {
            try {
                // Looks up a static method of this class whose type is built by bootstrapType();
                // reflective failures become LinkageErrors through Linkage.failure.
                s = Linkage.keep(1, MethodHandles.lookup().findStatic(BossSoundPlayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                s = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                s = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) s.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, Class, String) returning Object, the same shape as bootstrap().
        Class<?>[] parts = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parts);
    }

    private static String path() {
        // Slot 2 is used the same way as slot 0 in namespace(), this time for the path part of
        // SOUND.
        Linkage s = Linkage.cells.get(2);
        if (s == null) {
            try {
                s = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                s = Linkage.keep(2, null, e);
            }
        }
        return (String) s.get();
    }

    // Caches each resolved value, or the error raised while resolving it.
    private static final class Linkage {
        /**
         * Three slots: 0 holds the namespace, 1 the bootstrap handle, and 2 the path.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored, so when threads race each one
            // returns the same cached Linkage.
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
         * Requires the handle to return a CallSite whose target type equals args[2]; Errors pass
         * through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Rejects handles that do not take a Lookup as their first of at least two
                // parameters.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle constant = MethodHandles.identity((Class<?>) args[2]);
                // Invoking through identity(args[2]) converts the result to the requested type, so
                // a value of the wrong type fails and is wrapped as BootstrapMethodError.
                return constant.invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped as the cause is returned unchanged; otherwise the
            // exception kind picks the matching error, with IncompatibleClassChangeError as the
            // default.
            if (cause.getCause() instanceof LinkageError error) {
                return error;
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without declaring it; the RuntimeException return type lets
         * callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
