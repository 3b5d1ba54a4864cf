/*
 * Holds static helpers for boss code: mapping a count to a power-of-two capacity, wrapping an
 * index into RestPoints.BEAM_SOURCES, and the LIMIT constant. LIMIT is set at class
 * initialization. It resolves a static bootstrap method as a method handle and invokes it through
 * Linkage.constant. Each resolved handle or value, or the LinkageError raised while getting it, is
 * stored once in Linkage.cells and reused by later reads. decode turns an encoded string into a
 * long, an int or an interned String by XOR with a keystream derived from the lookup class and the
 * requested name.
 */
package cyou.rimuru.mrityu.boss;

import cyou.rimuru.mrityu.boss.rig.RestPoints;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class BossUtil {
    /**
     * Computed during class initialization through intConstant. A LinkageError raised there is an
     * Error, so it propagates as is and BossUtil fails to initialize.
     */
    public static final int LIMIT = intConstant();

    private BossUtil() {
    }

    // Maps a count to 2, 4, 8 or 16.
    public static int capacityFor(int count) {
        // Example: 5 and 4 both give 16, 3 gives 8, 2 gives 4, and 1, 0 or any negative count
        // falls through to 2.
        if (count >= 4) {
            return 16;
        }
        if (count == 3) {
            return 8;
        }
        if (count == 2) {
            return 4;
        }
        return 2;
    }

    // Wraps an index into the range of RestPoints.BEAM_SOURCES; floorMod keeps negative
    // indices in range, unlike plain %.
    public static int wrapIndex(int count) {
        // For an array of length 4, -1 gives 3 and 5 gives 1; an empty BEAM_SOURCES makes floorMod
        // throw ArithmeticException.
        return Math.floorMod(count, RestPoints.BEAM_SOURCES.length);
    }

    private static Object decode(java.lang.invoke.MethodHandles.Lookup lookup, String name, Class type, String encoded) {
        // The key is seeded from the hash of the lookup class name and the hash of name, so the
        // same class and name always produce the same keystream.
        int key = (lookup.lookupClass().getName().hashCode() * 31 + name.hashCode()) ^ 0xE78AA1A3;
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with the upper 16 bits of the next linear congruential step.
            key = key * 1103515245 + 12345;
            chars[i] ^= key >>> 16;
        }
        // A long is built from the first four decoded chars and an int from the first two, most
        // significant first; shorter input throws ArrayIndexOutOfBoundsException, and any other
        // type becomes an interned String.
        if (type == long.class) {
            return (((long) chars[0]) << 48) | (((long) chars[1]) << 32) | (((long) chars[2]) << 16) | chars[3];
        }
        if (type == int.class) {
            return (chars[0] << 16) | chars[1];
        }
        return new String(chars).intern();
    }

    /**
     * One cached outcome of a link step: either a value, or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage {
        /**
         * Slot 0 holds LIMIT and slot 1 the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet against null lets the first stored outcome win; a thread that loses
            // the race returns the winner's Linkage, so every caller sees the same result.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every read rather than retried.
                throw error;
            }
            return value;
        }
        /**
         * Accepts the bootstrap's result only if it is a CallSite whose target type equals
         * args[2]; any non-Error throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested type (args[2]) converts it,
                // for example unboxing to int, and a mismatched result fails here.
                return java.lang.invoke.MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Maps a reflective exception to a LinkageError: access problems to IllegalAccessError, a
         * missing method to NoSuchMethodError, a missing field to NoSuchFieldError, anything else
         * to IncompatibleClassChangeError; a cause that is already a LinkageError is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Resolved once and cached in slot 1; a lookup failure is converted and cached too, so later
     * calls rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BossUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap signature is (Lookup, String, Class, String) returning Object, the same
        // shape as decode.
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, args);
    }

    private static int intConstant() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Calls the bootstrap with this class's lookup and int.class as the requested
                // type, and caches the converted result as LIMIT.
                linkage = Linkage.keep(0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, ""), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        return (int) linkage.get();
    }
}
