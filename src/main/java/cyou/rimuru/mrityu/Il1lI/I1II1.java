/*
 * Defines a network payload carrying a string of at most 256 characters and a boolean. Its codec
 * writes and reads the two fields in the same order. Its Type identifier is assembled during class
 * initialization from strings that GG produces through the handle decoder() links. namespace(),
 * decoder() and path() each store their outcome in one Linkage cell, so the first result, value or
 * error, is what every later call sees.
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

public record I1II1(String name, boolean flag) implements CustomPacketPayload {
    /**
     * Initializing this field calls namespace() and then path(), so their linking happens when the
     * class loads, not on first send.
     */
    public static final Type<I1II1> do__3 = new Type<>(Identifier.fromNamespaceAndPath(namespace(), path()));
    public static final StreamCodec<RegistryFriendlyByteBuf, I1II1> do__4 = CustomPacketPayload.codec(
        I1II1::write,
        I1II1::read
    );

    private static I1II1 read(RegistryFriendlyByteBuf buf) {
        // The string is read with the same 256 limit that write uses, then the boolean; a longer
        // incoming string makes readUtf throw instead of building the record.
        return new I1II1(buf.readUtf(256), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeUtf rejects a name over 256 characters with an exception rather than truncating it.
        buf.writeUtf(name, 256);
        buf.writeBoolean(flag);
    }

    /**
     * Returns the same value as name(), just as do__4 mirrors flag().
     */
    public String do__3() {
        return name;
    }

    public boolean do__4() {
        return flag;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Every payload returns the shared static Type.
        return do__3;
    }

    // Decodes the encrypted string constants; used as bootstrap through decoder().
    private static Object GG(MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The XOR applies last: (lookup class name hash * 31 + name hash) ^ 0x6ca6caf5. This
        // constant differs from the one in I1I1l, so the two keystreams differ for the same
        // inputs.
        int seed = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0x6ca6caf5;
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // Each char is XORed with bits 16 to 31 of the advancing linear congruential state,
            // and the operation is its own inverse.
            seed = seed * 1103515245 + 12345;
            chars[index] ^= seed >>> 16;
        }
        // A primitive request takes the first four chars (long) or the first two (int) as 16-bit
        // pieces; anything else becomes an interned String.
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32 | (long) chars[2] << 16 | chars[3];
        }
        if (type == int.class) {
            return chars[0] << 16 | chars[1];
        }
        return new String(chars).intern();
    }

    private static String namespace() {
        // Cell 0 caches the namespace, and value() rethrows a stored LinkageError on each call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.value();
    }

    private static MethodHandle decoder() {
        // Links GG once into cell 1. A ReflectiveOperationException from findStatic is converted
        // by failure(), while a LinkageError is stored directly.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(I1II1.class, "", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.value();
    }

    private static MethodType decoderType() {
        // The shape (Lookup, String, Class, String) returning Object is the one GG has and
        // constant() checks for.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String path() {
        // Follows the same pattern as namespace(), stored in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    Linkage.constant(decoder(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (String) linked.value();
    }

    private static final class Linkage {
        /**
         * The three cells hold the namespace, the decoder handle and the path.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Losing a compareAndSet race is harmless, because the call returns whatever entry the
            // winning thread stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object value() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... safePositions) {
            try {
                Object site = bootstrap.invokeWithArguments(safePositions);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType target = ((CallSite) site).getTarget().type();
                if (!target.equals(safePositions[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error rewritten) {
                throw rewritten;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; }

        static Object constant(MethodHandle bootstrap, Object... safePositions) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or does not start with
                // a Lookup, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle selected = MethodHandles.identity(Class.class.cast(safePositions[2]));
                // The raw result then passes through an identity handle of the requested class,
                // String here, which casts it or fails.
                Object raw = bootstrap.invokeWithArguments(safePositions);
                return selected.invoke(raw);
            } catch (Error rewritten) {
                throw rewritten;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        static LinkageError failure(ReflectiveOperationException step) {
            // Converts reflective failures into LinkageError subclasses. Illegal access, a missing
            // method and a missing field get their matching errors, and any other exception
            // becomes IncompatibleClassChangeError. A cause that is already a LinkageError is
            // returned unchanged.
            if (step.getCause() instanceof LinkageError) {
                return (LinkageError) step.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(step.getMessage());
            if (step instanceof IllegalAccessException) {
                error = new IllegalAccessError(step.getMessage());
            }
            if (step instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(step.getMessage());
            }
            if (step instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(step.getMessage());
            }
            error.initCause(step.getCause() == null ? step : step.getCause());
            return error;
        }

    }
}
