/*
 * Carries four integer fields (container id, revision, slot, button) as a custom network payload.
 * The codec field pairs the private write with the static read, which must consume fields in the
 * order write emits them: two 4-byte ints then two single bytes. The payload type identifier is
 * assembled during class initialisation from namespace() and path(), which decode their text
 * through bootstrap and keep the result, or the error, in Linkage slots.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record I11ll(
        int containerId, int revision, int slot, int button) implements CustomPacketPayload {

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;

    /**
     * Evaluated at class initialisation; a LinkageError from namespace() or path() propagates out
     * of it.
     */
    public static final Type<I11ll> do__2 = new Type<>(
            Identifier.fromNamespaceAndPath(namespace(), path()));

    public static final StreamCodec<RegistryFriendlyByteBuf, I11ll> do__3 = CustomPacketPayload.codec(
            (value, buffer) -> value.write(buffer),
            I11ll::read);

    public I11ll(int containerId, int revision, int slot, int button) {
        this.containerId = containerId;
        this.revision = revision;
        this.slot = slot;
        this.button = button;
    }

    /**
     * slot and button come back as unsigned bytes, so after decoding they always lie between 0 and
     * 255.
     */
    private static I11ll read(RegistryFriendlyByteBuf buffer) {
        return new I11ll(
                buffer.readInt(),
                buffer.readInt(),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(containerId);
        buffer.writeInt(revision);
        // writeByte keeps only the low 8 bits: slot 300 is sent as 44 and read back as 44, and
        // slot -1 is read back as 255.
        buffer.writeByte(slot);
        buffer.writeByte(button);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return do__2;
    }

    @Override
    public int containerId() {
        return containerId;
    }

    @Override
    public int revision() {
        return revision;
    }

    @Override
    public int slot() {
        return slot;
    }

    @Override
    public int button() {
        return button;
    }

    // Decodes an encoded constant, keyed by the calling class and the constant's name.
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            Class<?> type,
            String value) {
        // The seed mixes the lookup class name hash with the constant name hash; + binds tighter
        // than ^, so the constant is XORed into the whole sum.
        int mask = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xCB774E8B;
        char[] out = value.toCharArray();
        for (int i = 0; i < out.length; i++) {
            // Advances a linear congruential state once per character; each char is XORed with the
            // state shifted right by 16, truncated to 16 bits.
            mask = mask * 1_103_515_245 + 12_345;
            out[i] ^= mask >>> 16;
        }
        // Chars are packed by requested type: four chars into a long, two into an int, otherwise
        // an interned String.
        return type == long.class
                ? (((long) out[0]) << 48) | (((long) out[1]) << 32) | (((long) out[2]) << 16) | out[3]
                : type == int.class ? (out[0] << 16) | out[1] : new String(out).intern();
    }

    /**
     * Slot 0 caches the namespace text; the first stored result or failure is returned to every
     * later caller.
     */
    private static String namespace() {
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

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup().findStatic(I11ll.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                // Converts reflective exceptions to LinkageErrors so the failure can be cached and
                // rethrown.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, Class.class, String.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2 caches the path text, resolved the same way as slot 0.
     */
    private static String path() {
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

    // Lazily resolved constants and handles; the first result (or failure) per slot is kept.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot survives; concurrent callers return that one and
         * drop their own.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every call, so a failed resolution is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made)
                        .getTarget()
                        .type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Checks the handle's shape before invoking it: at least two parameters with a
                // Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of args[2] casts the bootstrap result to the requested class; a
                // mismatch is wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as-is; otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError error) {
                return error;
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the underlying cause, or the reflective exception itself when it has none.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
