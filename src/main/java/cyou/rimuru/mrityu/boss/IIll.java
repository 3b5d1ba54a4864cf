/*
 * Tracks which living entities are under a movement hold and applies a slowness debuff, reading
 * its flag values and hold length from lazily produced constants. applyFlags writes the hold, and
 * isHeld and speedFactor read it back. Server players go through III1l, while every other entity
 * gets an expiry tick in one static map shared by all callers. Each constant is produced once by a
 * bootstrap handle and cached in a per-class slot, and a failure to produce it is cached the same
 * way.
 */
package cyou.rimuru.mrityu.boss;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies the movement hold and the slowness debuff to entities. Players are
 * held through {@link III1l}; other entities are tracked in a table of
 * "held until" ticks.
 *
 * <p>The class name takes part in decoding the stored constants, so it must
 * not change.
 */
public final class IIll {

    /**
     * These fields load while the class initializes, so an Error from producing a value stops the
     * class from initializing at all.
     */
    public static final int FLAG_FREEZE = loadFlagFreeze();
    public static final int FLAG_DEBUFF = loadFlagDebuff();
    public static final int FLAG_OTHER = loadFlagOther();

    /** Movement-speed multiplier applied while the hold effect is active. */
    public static final float SPEED_MULTIPLIER = 1.20F;

    /** Tick until which each non-player entity is held. */
    private static final Map<UUID, Long> holdUntil = new HashMap<>();

    private IIll() {}

    /** Bit 1 holds the target, bit 2 applies slowness and a jump lock. */
    static void applyFlags(final LivingEntity target, final int flags, final long nowTick) {
        // With bit 1 set, players go to III1l with a fixed argument of 120, and other entities
        // store now plus the hold length. For example, at tick 1000 with hold length H the entry
        // reads 1000+H, and isHeld stays true through that tick inclusive.
        if ((flags & 1) != 0) {
            if (target instanceof ServerPlayer player) {
                III1l.applyState(player, 120);
            } else {
                holdUntil.put(target.getUUID(), nowTick + loadHoldTicks());
            }
        }
        // Both effects last 30 ticks and are neither ambient nor visible. Slowness shows its icon
        // at amplifier 6, which is level VII, while the jump effect's icon is hidden.
        if ((flags & 2) != 0) {
            target.addEffect(new MobEffectInstance(
                MobEffects.SLOWNESS, 30, 6, false, false, true));
            target.addEffect(new MobEffectInstance(
                MobEffects.JUMP_BOOST, 30, 128, false, false, false));
        }
        // Drop expired entries once the table grows large.
        if (holdUntil.size() > 256) {
            // The strict < keeps an entry whose expiry equals nowTick, matching the >= test in
            // isHeld. While the map holds 256 entries or fewer, expired entries stay and simply
            // read as not held.
            holdUntil.values().removeIf(t -> t < nowTick);
        }
    }

    /** Whether the target is currently inside the movement-hold window. */
    public static boolean isHeld(final LivingEntity target, final long nowTick) {
        // For players nowTick is unused, and the answer comes only from III1l.
        if (target instanceof ServerPlayer player) {
            return III1l.hasState(player);
        }
        final Long until = holdUntil.get(target.getUUID());
        // A missing entry, whether never held or already pruned, reads as not held.
        return until != null && until >= nowTick;
    }

    /** Movement-speed multiplier to apply to a held target. */
    static float speedFactor(final LivingEntity target, final long nowTick) {
        // Returns 1.20 while held and 1.0 otherwise, so callers can multiply unconditionally.
        return isHeld(target, nowTick) ? SPEED_MULTIPLIER : 1.0F;
    }

    /**
     * Cache record for one lazily produced constant, holding either the value or the LinkageError
     * raised while producing it. Slots 0 to 4 hold the freeze flag, the bootstrap handle, the
     * debuff flag, the other flag and the hold length.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(final Object value,
                final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(final int cell,
                            final Object value,
                            final LinkageError error) {
            // Only the first record stored in a slot sticks. A thread that loses the compareAndSet
            // gets the winner's record back, so every caller sees the same value or the same
            // error.
            cells.compareAndSet(cell, null,
                new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A stored error is rethrown on every read, so a failed slot is never retried.
            if (error != null) throw error;
            return value;
        }
        static Object site(final MethodHandle bootstrap,
                           final Object... arguments) {
            try {
                final Object made =
                    bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap that takes at least two parameters and has a Lookup first. The
         * arguments are passed as (lookup, name, type, data), and identity on arguments[2]
         * converts the result to the requested type. Errors pass through unchanged, and any other
         * Throwable is wrapped in a BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap,
                               final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)
                    arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError cause is returned as it is. Otherwise the closest LinkageError subtype is
         * chosen, with later checks overriding the IncompatibleClassChangeError default, and the
         * cause, or the exception itself, is chained.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    /**
     * Its signature matches bootstrapType. The seed mixes the lookup class name with the requested
     * name, and the XOR applies after the multiply-add. Each char is then XORed with the top 16
     * bits of a linear congruential state that is stepped before every char. The result is a long
     * packed from the first four chars, an int from the first two, or otherwise an interned
     * String.
     */
    private static Object hQ(final MethodHandles.Lookup lookup, final String name, final Class type, final String data) {
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xb38926b3;
        final char[] chars = data.toCharArray();
        for (int index = 0; index < chars.length; index++) { seed = seed * 1103515245 + 12345; chars[index] ^= seed >>> 16; }
        if (type == long.class) return ((long) chars[0]) << 48 | ((long) chars[1]) << 32 | ((long) chars[2]) << 16 | (long) chars[3];
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }
    private static int loadFlagFreeze() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        return ((java.lang.Integer) linked.get()).intValue();
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            // Reflective lookup failures are turned into LinkageErrors so they are cached and
            // rethrown like any other failure.
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IIll.class, "", bootstrapType()), null); }
            catch (java.lang.ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, java.lang.String.class, Class.class, java.lang.String.class };
        return MethodType.methodType(java.lang.Object.class, parameters);
    }
    private static int loadFlagDebuff() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "bmob", int.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return ((java.lang.Integer) linked.get()).intValue();
    }
    private static int loadFlagOther() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        return ((java.lang.Integer) linked.get()).intValue();
    }
    private static long loadHoldTicks() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", long.class, ""), null); }
            catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return ((java.lang.Long) linked.get()).longValue();
    }
}
