/*
 * Plays one shared looping hostile sound that follows a moving centre for as long as callers keep
 * asking for it. Each play call starts a new instance only when none is playing, re-arms a
 * ten-tick hold and moves the sound to the centre. The sound manager calls tick every game tick:
 * the volume ramps up while the hold lasts and llIl.isActive() is true, then ramps down and the
 * sound stops once requests cease. The sound event's namespace and path come from two lazily
 * cached constants.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.client.boss.llIl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class l1Il extends AbstractTickableSoundInstance {
    /**
     * Built once at class load with a fixed audible range of 96 blocks.
     */
    private static final SoundEvent SOUND = SoundEvent.createFixedRangeEvent(
            Identifier.fromNamespaceAndPath(constant$0(), constant$1()), 96.0F);
    private static final float FADE_IN_TICKS = 3.0F;
    private static final float FADE_OUT_TICKS = 8.0F;
    private static final int HOLD_TICKS = 10;

    /**
     * Only one instance is kept; play replaces it with a fresh one once the previous one has
     * stopped.
     */
    private static l1Il current;

    private float fade;
    private int holdTicks;

    private l1Il(Vec3 center) {
        super(SOUND, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        // Loops with no delay and starts at 0.001 volume, so tick fades it in instead of starting
        // at full volume.
        looping = true;
        delay = 0;
        volume = 0.001F;
        follow(center);
    }

    static void play(Vec3 center) {
        // When inactive, even the hold is not refreshed, so an existing loop fades out on its own.
        if (!llIl.isActive()) {
            return;
        }

        l1Il loop = current;
        if (loop == null || loop.isStopped()) {
            loop = new l1Il(center);
            current = loop;
            Minecraft.getInstance().getSoundManager().play(loop);
        }
        // Each call restores the full ten ticks, so the loop stays at full volume as long as calls
        // arrive at least every ten ticks.
        loop.holdTicks = HOLD_TICKS;
        loop.follow(center);
    }

    private void follow(Vec3 center) {
        x = center.x;
        y = center.y;
        z = center.z;
    }

    @Override
    public void tick() {
        // Tested before the decrement, so a hold of 10 gives ten active ticks; holdTicks keeps
        // going negative during the fade-out.
        boolean active = holdTicks > 0 && llIl.isActive();
        holdTicks--;
        // Fades in over three ticks and out over eight.
        fade = active ? Math.min(1.0F, fade + 0.33333334F) : fade - 0.125F;
        // Stops only once fully faded and not active; until then the volume is kept at 0.001 or
        // above, e.g. fade 0.083 to −0.042 stops on the next tick.
        if (fade <= 0.0F && !active) {
            stop();
        } else {
            volume = Math.max(0.001F, fade);
        }
    }

    // Decodes an encoded constant; the key depends on the calling class name and the constant name.
    private static Object nyF(MethodHandles.Lookup lookup, String name, Class type, String data) {
        // Same scheme as l11I's decoders with its own mask, so the key depends on this class's
        // name.
        int key = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xd4404ead;
        char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            key = key * 1103515245 + 12345;
            chars[index] ^= key >>> 16;
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * Namespace half of the identifier, cached in cell 0 and computed through handle$0 on first
     * use.
     */
    private static String constant$0() {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Cell 1 holds the handle to this class's decoder; a failed lookup stores a LinkageError that
     * every later call rethrows.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(l1Il.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Path half of the identifier, cached in cell 2.
     */
    private static String constant$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        Linkage$.constant(handle$0(), MethodHandles.lookup(), "", String.class,
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (String) linked.get();
    }

    private static final class Linkage$ {
        /**
         * Three cells: two constants and the shared handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First stored result wins; a racing caller's value is dropped and the stored one
         * returned.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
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

        /**
         * Checks that the bootstrap takes a Lookup first, then casts or unboxes its result to the
         * class given as the third argument.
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
         * Turns a failed reflective lookup into the LinkageError that plain linking would have
         * thrown, keeping the underlying cause.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
