/*
 * Carries one screen-effect request across the network as a custom payload of three ints and a
 * long. The codec writes id, level and stage as var ints and then time as a long, and decode reads
 * them back in the same order, so the two methods must change together. The payload's Type is
 * built at class load from a namespace and path. Both are resolved lazily through a shared
 * bootstrap handle and cached per cell in Linkage. A failure during that resolution is cached as
 * well and rethrown on every later read.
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

/**
 * payload of three var ints and a long.
 */
public record ScreenEffectPayload(int id, int level, int stage, long time) implements CustomPacketPayload {

    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;

    /**
     * Built during static initialisation, so the namespace and path lookups run when this class
     * first initialises; an Error raised there stops the class from initialising.
     */
    public static final Type<ScreenEffectPayload> do__3 =
            new Type<>(Identifier.fromNamespaceAndPath(namespace(), path()));

    /* buffer-level codec: three var ints and a long */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenEffectPayload> do__4 =
            CustomPacketPayload.codec(ScreenEffectPayload::write, ScreenEffectPayload::decode);

    /**
     * Reads the fields in declaration order; this order must match write because var ints carry no
     * field tags.
     */
    private static ScreenEffectPayload decode(RegistryFriendlyByteBuf buf) {
        return new ScreenEffectPayload(buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readLong());
    }

    /**
     * A var int takes one to five bytes, fewer for small non-negative values; a negative id, level
     * or stage always takes the full five bytes.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeVarInt(level);
        buf.writeVarInt(stage);
        buf.writeLong(time);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return do__3;
    }

    /** decodes the encoded constants below, keyed by the looking-up class and the name */
    private static Object bootstrapValue(MethodHandles.Lookup lookup, String name, Class<?> type, String value) {
        // Seeds a linear congruential generator from the lookup class name and the constant name,
        // then XORs each char with the high 16 bits of the next state. For long the first four
        // decoded chars give 16 bits each, most significant first; for int the first two; any
        // other type becomes an interned string.
        int state = lookup.lookupClass().getName().hashCode() * 31 + name.hashCode() ^ 0xa894dbc5;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            state = state * 1103515245 + 12345;
            chars[i] = (char) (chars[i] ^ state >>> 16);
        }
        if (type == long.class) {
            return (long) chars[0] << 48 | (long) chars[1] << 32
                    | (long) chars[2] << 16 | chars[3];
        }
        // An int constant needs at least two chars, otherwise indexing the array throws.
        if (type == int.class) return chars[0] << 16 | chars[1];
        return new String(chars).intern();
    }

    private static String namespace() {
        // Cell 0 is resolved on first use; concurrent callers may both run the bootstrap, but
        // keep's compare-and-set lets only the first result stick and every caller returns that
        // one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle shared by both constant lookups; a reflective failure is first
        // turned into a matching LinkageError by failure, then cached.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ScreenEffectPayload.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
    }

    private static String path() {
        // Same scheme as namespace, cached in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (String) linked.get();
    }

    /** caches each linked constant, or its linkage failure, in its own cell */
    private static final class Linkage {
        /**
         * Three slots: 0 namespace, 1 bootstrap handle, 2 path; a null slot means not yet
         * resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the cell holds after the attempt, so a caller that loses the race gets
         * the winner's value, not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals the third
         * argument; Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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
         * Rejects a bootstrap that does not take a Lookup first, runs it, then passes the result
         * through an identity handle of the requested type, so a mismatched result fails and is
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause as is; otherwise maps access, method and field lookup
         * failures to their Error counterparts, anything else to IncompatibleClassChangeError,
         * keeping the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without declaring it, because T is inferred as unchecked at the
         * call site; it never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
