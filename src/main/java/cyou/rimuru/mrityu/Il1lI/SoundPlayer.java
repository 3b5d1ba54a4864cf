/*
 * Maps skill event numbers to sounds whose ids are decoded string constants, and builds each
 * SimpleSoundInstance in one of two modes fixed at construction. Every started instance stays in a
 * list until stopAll stops it and clears the list. Constants are linked on first use through the
 * Linkage cells: cell 1 is reserved for the bootstrap handle, and cells 0 and 2 to 16 hold
 * strings. A failed link is cached and rethrown on each lookup.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Plays a skill's client-side sounds. When positional is set, sounds play unattenuated relative
 * to the listener; otherwise they play at the origin with a fixed 512-block range. All instances
 * are tracked so they can be stopped early.
 */
final class SoundPlayer {

    /**
     * Audible range in blocks for non-positional sounds, passed to createFixedRangeEvent.
     */
    private static final float RANGE = 512f;
    /**
     * Pitches for events 54, 76 and 92 in that order, each lower than the one before.
     */
    private static final float[] PITCHES = { 1f, 0.89f, 0.79f };

    /**
     * Chooses the instance kind in playSound. origin is read only when this is false, so a null
     * origin fails only in that mode.
     */
    private final boolean positional;
    private final Vec3 origin;
    /**
     * Grows with each started sound and is emptied only by stopAll, so sounds that finish on their
     * own stay listed until then.
     */
    private final List<SoundInstance> playing = new ArrayList<>();

    SoundPlayer(boolean positional, Vec3 origin) {
        this.positional = positional;
        this.origin = origin;
    }

    /**
     * Each check compares against one fixed event number and can start sounds. Event 0 starts two
     * sounds, every other listed number starts one, and any other value plays nothing. The cell
     * numbering skips 1 because that cell holds the bootstrap handle.
     */
    void playForEvent(int event) {
        if (event == 0) {
            playSound(text(0), 1f);
            playSound(text(2), 1f);
        }
        if (event == 54) {
            playSound(text(3), PITCHES[0]);
        }
        if (event == 76) {
            playSound(text(4), PITCHES[1]);
        }
        if (event == 92) {
            playSound(text(5), PITCHES[2]);
        }
        if (event == 60) {
            playSound(text(6), 1f);
        }
        if (event == 130) {
            playSound(text(7), 1f);
        }
        if (event == 148) {
            playSound(text(8), 1f);
        }
        if (event == 244) {
            playSound(text(9), 1f);
        }
        if (event == 264) {
            playSound(text(10), 1f);
        }
        if (event == 272) {
            playSound(text(11), 1f);
        }
        if (event == 326) {
            playSound(text(12), 1f);
        }
        if (event == 356) {
            playSound(text(13), 1f);
        }
        if (event == 456) {
            playSound(text(14), 1f);
        }
    }

    private void playSound(String id, float pitch) {
        Minecraft client = Minecraft.getInstance();
        // The namespace comes from cell 15, and the path is the prefix from cell 16 followed by
        // id.
        Identifier soundId = Identifier.fromNamespaceAndPath(text(15), text(16) + id);
        // An unknown sound id returns here before an instance is created, so that sound is neither
        // played nor tracked.
        if (client.getSoundManager().getSoundEvent(soundId) == null) {
            return;
        }
        // In positional mode the instance is relative at offset 0,0,0 with no attenuation, looping
        // off and no delay, so it follows the listener. Otherwise the fixed-range event is placed
        // at origin.
        SimpleSoundInstance instance = positional
            ? new SimpleSoundInstance(
                soundId,
                SoundSource.PLAYERS,
                1f,
                pitch,
                SoundInstance.createUnseededRandom(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true
            )
            : new SimpleSoundInstance(
                SoundEvent.createFixedRangeEvent(soundId, RANGE),
                SoundSource.PLAYERS,
                1f,
                pitch,
                SoundInstance.createUnseededRandom(),
                origin.x, origin.y, origin.z
            );
        // The instance is recorded before it plays so that stopAll covers it.
        playing.add(instance);
        client.getSoundManager().play(instance);
    }

    /**
     * Stops each tracked instance and empties the list, so a second call does nothing and the
     * player can start new sounds afterwards.
     */
    void stopAll() {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        for (SoundInstance instance : playing) {
            manager.stop(instance);
        }
        playing.clear();
    }

    // Decodes an encoded constant with a keystream seeded from the class and constant name.
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final Class<?> type, final String data) {
        // The seed is mixed the same way as in SkillNetwork but with this class's own key, so the
        // same data decodes differently here.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x996ebb9f;
        final char[] chars = data.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            // One linear congruential step per char, and the upper 16 bits of the state are XORed
            // into that char.
            state = state * 1103515245 + 12345;
            chars[i] ^= state >>> 16;
        }
        // A long takes four decoded chars and an int takes two, each 16 bits, most significant
        // first. Any other type yields an interned String.
        if (type == long.class) {
            return (long)chars[0] << 48 | (long)chars[1] << 32 | (long)chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Cell indices 0 and 2 to 16 are valid here; an index of 17 or more throws
     * IndexOutOfBoundsException from the array. A cached error is rethrown instead of being linked
     * again.
     */
    private static String text(final int cell) {
        final Linkage linkage = Linkage.cells.get(cell);
        if (linkage != null) {
            return (String)linkage.get();
        }
        try {
            return (String)Linkage.keep(cell, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null).get();
        }
        catch (final LinkageError error) {
            return (String)Linkage.keep(cell, null, error).get();
        }
    }

    /**
     * Looks up bootstrap once and caches either the handle or the LinkageError derived from the
     * reflective failure.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) {
            return (MethodHandle)linkage.get();
        }
        try {
            return (MethodHandle)Linkage.keep(1, MethodHandles.lookup().findStatic(SoundPlayer.class, "", bootstrapType()), null).get();
        }
        catch (final ReflectiveOperationException error) {
            return (MethodHandle)Linkage.keep(1, null, Linkage.failure(error)).get();
        }
        catch (final LinkageError error) {
            return (MethodHandle)Linkage.keep(1, null, error).get();
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, Class.class, String.class });
    }

    // Caches each lazily linked constant or handle, or the error from linking it, per cell.
    private static final class Linkage
    {
        /**
         * Seventeen cells: index 1 for the handle and the other sixteen for the strings read by
         * text().
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first successful compareAndSet fixes the cell's content, and later callers get that
         * stored Linkage back.
         */
        static Linkage keep(final int id, final Object value, final LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * Throws the stored error on each call, so a failed constant never yields null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The target type of the returned CallSite must equal args[2], or a
         * WrongMethodTypeException is raised and wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The result of the bootstrap handle is converted through an identity handle of the
         * requested type, which unboxes or casts it; a mismatch surfaces as a
         * BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * LinkageError counterparts, and the original cause, or the exception itself, becomes the
         * new error's cause.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause((error.getCause() != null) ? error.getCause() : error);
            return linkageError;
        }

        /**
         * Erasure turns the cast to T into no cast at all, so any Throwable, checked or not,
         * propagates without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }
    }
}
