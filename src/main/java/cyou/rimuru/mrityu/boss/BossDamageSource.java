/*
 * Builds the damage source for boss hits. It stores the attacker's UUID and the damage-type key
 * instead of the attacker entity. The attacker is resolved only when getEntity is called, and a
 * source position is reported only when an attacker was given. The death-message key prefix comes
 * from a method handle that runs once. Its result, or the error it raised, is cached in Linkage's
 * two-slot atomic array.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.Il1lI.lIIlI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BossDamageSource extends DamageSource {
    /**
     * Null when no attacker was given, which getSourcePosition checks.
     */
    public final UUID attackerId;
    private final ResourceKey<DamageType> key;

    public BossDamageSource(final Holder<DamageType> damageType, final ResourceKey<DamageType> key, final II1l attacker) {
        // With no attacker the position is Vec3.ZERO, but getSourcePosition then returns null
        // instead.
        super(damageType, attacker != null ? attacker.position() : Vec3.ZERO);
        this.attackerId = attacker != null ? attacker.getUuid() : null;
        this.key = key;
    }

    public boolean isPrimary() {
        // Identity check against lIIlI.KEY_1, the key damageInternal uses for dodgeable hits and
        // do__10 and if__2 always use.
        return this.key == lIIlI.KEY_1;
    }

    public boolean isSecondary() {
        return this.key == lIIlI.KEY_0;
    }

    @Override
    public Component getLocalizedDeathMessage(final LivingEntity target) {
        // The linked prefix is followed by the key's identifier in language-key form, and the
        // dying entity's display name is the single argument.
        String rep_id = linkedString() + key.identifier().toLanguageKey();

        return Component.translatable(rep_id, target.getDisplayName());
    }

    @Override
    public Entity getEntity() {
        // Looked up at call time, so the result may be null once the attacker is gone.
        return EntityLookup.find(this.attackerId);
    }

    @Override
    public Vec3 getSourcePosition() {
        return this.attackerId == null ? null : super.getSourcePosition();
    }

    /**
     * The seed combines the hash of the caller's class name with the hash of type, then XORs in a
     * fixed constant. Each char is XORed with the high 16 bits of a linear congruential sequence
     * that advances once per char. For long, four chars are packed into 64 bits; for int, two
     * chars into 32; anything else becomes an interned String.
     */
    private static Object decodeString(final java.lang.invoke.MethodHandles.Lookup caller, final String type, final Class<?> constantType, final String value) {
        int seed = caller.lookupClass().getName().hashCode();
        seed = seed * 31 + type.hashCode();
        seed ^= 0x83948D3A;
        final char[] chars = value.toCharArray();
        int mask = seed;
        for (int i = 0; i < chars.length; i++) {
            mask = mask * 0x41C64E6D + 12345;
            chars[i] ^= mask >>> 16;
        }
        // A value shorter than four chars, or two for int, throws ArrayIndexOutOfBoundsException.
        if (constantType == long.class) {
            return ((long) chars[0] << 48) ^ ((long) chars[1] << 32) ^ ((long) chars[2] << 16) ^ chars[3];
        }
        if (constantType == int.class) {
            return (chars[0] << 16) ^ chars[1];
        }
        return new String(chars).intern();
    }

    private static String linkedString() {
        // Cell 0 caches the outcome of the first call, so a LinkageError is rethrown on later
        // calls instead of retried.
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.constant(linkedHandle(), MethodHandles.lookup(),
                        "", String.class,
                        ""), null);
            } catch (final LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        return (String) cached.get();
    }

    private static MethodHandle linkedHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                // Reflective failures are turned into matching LinkageErrors and cached in cell 1
                // like successes.
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(BossDamageSource.class, "", linkedType()), null);
            } catch (final java.lang.ReflectiveOperationException error) {
                cached = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType linkedType() {
        // This (Lookup, String, Class, String) to Object shape is decodeString's signature, and
        // Linkage.constant requires a Lookup first parameter.
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, Class.class, String.class});
    }

    private static final class Linkage {
        /**
         * Slot 0 holds the prefix string and slot 1 the method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // The slot is set only while empty, so racing first calls all return the one value
            // that won.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested class, here String.class,
                // casts it to that type. Errors propagate unchanged, and any other throwable is
                // wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(final java.lang.ReflectiveOperationException error) {
            // A LinkageError cause is reused directly. Otherwise the exception maps to the
            // matching error, with IncompatibleClassChangeError for any other kind, and the
            // original cause is chained.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }
}
