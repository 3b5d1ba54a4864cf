/*
 * Network payload describing one entity update: an entity id, an index, a count, a flag byte, and
 * an optional three-float vector. The encoder and decoder both test the same vector bit, so they
 * agree on whether the floats are present. When that bit is clear, dx, dy and dz are neither
 * written nor read and come back as zero. The channel identifier is assembled at class
 * initialization from two strings resolved once through the private Linkage cache and the static
 * decoder at the end of the class.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record I1lll(int entityId, int index, int count, int flags, float dx, float dy, float dz) implements CustomPacketPayload {
    /**
     * Bit masks over the low byte of flags; only FLAG_VECTOR changes the wire layout.
     */
    public static final int FLAG_FIRST = 0x01;
    public static final int FLAG_SECOND = 0x02;
    public static final int FLAG_VECTOR = 0x04;

    /**
     * Resolving namespace() and path() here means the first use of this class performs the lookup,
     * and a link error surfaces from class initialization.
     */
    public static final Type<I1lll> do__3 = new Type<>(Identifier.fromNamespaceAndPath(namespace(), path()));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1lll> do__4 = CustomPacketPayload.codec(
            (value, buffer) -> value.write(buffer),
            I1lll::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return I1lll.do__3;
    }

    /**
     * For example, flags 0x05 holds bits 0x01 and 0x04, so this returns true and the vector is
     * also sent.
     */
    public boolean hasFirstFlag() {
        return (this.flags & FLAG_FIRST) != 0;
    }

    public int do__4() { return entityId; }
    public int if_() { return index; }
    public int for_() { return count; }
    public int int_() { return flags; }
    public float do__5() { return dx; }
    public float if__2() { return dy; }
    public float for__2() { return dz; }

    private static I1lll read(RegistryFriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        int index = buffer.readVarInt();
        int count = buffer.readVarInt();
        // readByte sign-extends, so a wire byte of 0x85 becomes -123 here; the low bits tested
        // below are unaffected.
        int flags = buffer.readByte();
        // Without the vector bit the record gets zero components, so a vector set on the sender
        // with the bit clear arrives as (0, 0, 0).
        if ((flags & FLAG_VECTOR) == 0) {
            return new I1lll(entityId, index, count, flags, 0f, 0f, 0f);
        }
        float dx = buffer.readFloat();
        float dy = buffer.readFloat();
        float dz = buffer.readFloat();
        return new I1lll(entityId, index, count, flags, dx, dy, dz);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        buffer.writeVarInt(this.index);
        buffer.writeVarInt(this.count);
        // Only the low eight bits of flags are written, so a value such as 0x105 arrives as 0x05.
        buffer.writeByte(this.flags);
        // Must mirror the check in read; writing the floats under any other condition would shift
        // every later byte the reader sees.
        if ((this.flags & FLAG_VECTOR) != 0) {
            buffer.writeFloat(this.dx);
            buffer.writeFloat(this.dy);
            buffer.writeFloat(this.dz);
        }
    }

    private static String namespace() {
        // Cell 0 caches the namespace string, or the LinkageError raised while resolving it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.constant(linkHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        return (String) linked.get();
    }

    private static java.lang.invoke.MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static method of this class whose type is the one built by linkType.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(I1lll.class, "", linkType()), null);
            } catch (ReflectiveOperationException e) {
                // A checked reflection failure is mapped to a LinkageError by failure so it can be
                // cached in the cell.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType linkType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String path() {
        // Cell 2 caches the path, resolved through the same shared handle as the namespace.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.constant(linkHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (String) linked.get();
    }

    // Caches each resolved constant or handle, or the error raised while resolving it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread stored first, this call's new Linkage is discarded and the stored
            // one is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Errors are cached as well as values, so a failed resolution is rethrown unchanged on
            // every call without retrying.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... a) {
            try {
                Object callSiteObject = bootstrap.invokeWithArguments(a);
                if (!(callSiteObject instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite callSite =
                        (java.lang.invoke.CallSite) callSiteObject;
                // Rejects a call site whose target type differs from the type passed as the third
                // argument.
                if (!callSite.getTarget().type().equals(a[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... a) {
            try {
                // The bootstrap needs at least two parameters with Lookup first; anything else
                // fails with BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle identity =
                        MethodHandles.identity((Class<?>) a[2]);
                return identity.invoke(bootstrap.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is reused; otherwise the reflective exception type
            // selects the error and the underlying cause is attached.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows a checked Throwable without declaring it, relying on the erased cast to T.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes an encoded constant, keyed by the calling class and the requested name.
    private static Object aS(MethodHandles.Lookup lookup, String methodName, Class<?> methodType, String encoded) {
        // The seed depends on the lookup class name and the requested name, XORed with this
        // class's own constant.
        int state = lookup.lookupClass().getName().hashCode() * 31 + methodName.hashCode() ^ 0x2214F101;
        char[] decoded = encoded.toCharArray();
        for (int i = 0; i < decoded.length; i++) {
            // Each step advances the state, and bits 16 to 31 of it mask the next char.
            state = state * 1103515245 + 12345;
            decoded[i] = (char) (decoded[i] ^ (state >>> 16));
        }
        if (methodType == long.class) {
            // A long takes four decoded chars, most significant first; an int takes two.
            return (long) decoded[0] << 48 | (long) decoded[1] << 32 | (long) decoded[2] << 16 | decoded[3];
        }
        if (methodType == int.class) {
            return decoded[0] << 16 | decoded[1];
        }
        // Any other requested type returns the decoded text, interned.
        return new String(decoded).intern();
    }

}
