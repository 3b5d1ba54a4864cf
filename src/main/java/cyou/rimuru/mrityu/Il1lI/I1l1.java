/*
 * Maps move ids to AttackRenderer handlers. register resolves an attack name through
 * AttackRegistry and stores the handler under that definition's id. Unknown names and ids that
 * already have a handler are logged as errors and ignored, so the first registration for an id
 * stays in place. The two log messages come from constant$0 and constant$1, which decode lazily
 * through bootstrapHandle() and bootstrap and cache each result or failure in this class's Linkage
 * cells 0 and 2.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class I1l1 {
    /**
     * Keyed by MoveDefinition id rather than by name, so two names that resolve to the same id
     * share one slot. It is package-visible, so code in this package reads it directly.
     */
    final Map<Integer, AttackRenderer> handlers = new HashMap<Integer, AttackRenderer>();

    /**
     * Package-private, so only classes in this package can create a registry.
     */
    I1l1() {
    }

    public void register(String attackName, AttackRenderer handler) {
        cyou.rimuru.mrityu.boss.attack.MoveDefinition def = cyou.rimuru.mrityu.boss.attack.AttackRegistry.getByName(attackName);
        // A name AttackRegistry does not know is logged with attackName as the argument, and
        // nothing is stored.
        if (def == null) {
            AttackRenderers.LOGGER.error((String)I1l1.constant$0(), attackName);
            return;
        }
        // An id that already has a handler keeps it. The new handler is dropped after logging, so
        // re-registering cannot replace an entry.
        if (this.handlers.containsKey(def.id)) {
            AttackRenderers.LOGGER.error((String)I1l1.constant$1(), attackName);
            return;
        }
        // Reached only when the name resolved and its id was still free.
        this.handlers.put(def.id, handler);
    }

    // Decodes a constant: the key from caller class and name drives an LCG whose high bits are XORed into each char.
    private static Object bootstrap(MethodHandles.Lookup $caller, String $name, Class<?> $type, String $cfg) {
        String $tag = $caller.lookupClass().getName();
        // The key is (class-name hash × 31 + name hash) XOR the constant, since the XOR binds
        // loosest.
        int $key = $tag.hashCode() * 31 + $name.hashCode() ^ 0xc7ffb1fb;
        char[] $out = $cfg.toCharArray();
        int $i = 0;
        while ($i < $out.length) {
            // One linear congruential step per char, wrapping on overflow. Each char is XORed with
            // the key's upper 16 bits.
            $key = $key * 1103515245 + 12345;
            $out[$i] = (char)($out[$i] ^ $key >>> 16);
            ++$i;
        }
        // A long needs four decoded chars and an int needs two. Shorter input throws
        // ArrayIndexOutOfBoundsException.
        if ($type == Long.TYPE) {
            return (long)$out[0] << 48 | (long)$out[1] << 32 | (long)$out[2] << 16 | (long)$out[3];
        }
        if ($type == Integer.TYPE) {
            return $out[0] << 16 | $out[1];
        }
        // Other requested types return the decoded chars as an interned String.
        return new String($out).intern();
    }

    private static String constant$0() {
        // Cell 0 caches the first log message, which is decoded only on the first call to
        // constant$0.
        Linkage $l = Linkage.cells.get(0);
        if ($l == null) {
            try {
                $l = Linkage.keep(0, Linkage.constant(I1l1.bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError $e) {
                // A failure is cached, so each later call rethrows it from get().
                $l = Linkage.keep(0, null, $e);
            }
        }
        return (String)$l.get();
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle that both message methods share.
        Linkage $l = Linkage.cells.get(1);
        if ($l == null) {
            try {
                var $h = MethodHandles.lookup().findStatic(I1l1.class, "", I1l1.bootstrapType());
                $l = Linkage.keep(1, $h, null);
            }
            catch (ReflectiveOperationException $e) {
                // Reflective exceptions become the matching LinkageError via failure.
                $l = Linkage.keep(1, null, Linkage.failure($e));
            }
            catch (LinkageError $e) {
                $l = Linkage.keep(1, null, $e);
            }
        }
        return (MethodHandle)$l.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters and Object return type for findStatic to resolve it.
        var $a = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, String.class};
        return MethodType.methodType(Object.class, $a);
    }

    private static String constant$1() {
        // Cell 2 caches the second log message, independently of cell 0.
        Linkage $l = Linkage.cells.get(2);
        if ($l == null) {
            try {
                $l = Linkage.keep(2, Linkage.constant(I1l1.bootstrapHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            }
            catch (LinkageError $e) {
                $l = Linkage.keep(2, null, $e);
            }
        }
        return (String)$l.get();
    }

    // Caches each lazily linked value or its link failure in a fixed cell.
    private static interface Linkage {
        /**
         * Three cells: 0 and 2 for the two messages, 1 for the bootstrap handle.
         */
        public static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

        public Object get();

        public static Linkage keep(int $index, Object $value, LinkageError $error) {
            // The first stored result wins. Re-reading the cell hands it to any thread that lost
            // the race.
            Linkage.cells.compareAndSet($index, null, new Keep($value, $error));
            return (Linkage)Linkage.cells.get($index);
        }

        public static Object site(MethodHandle $boot, Object ... $a) {
            try {
                // Requires a CallSite with the target type given as the third argument, and wraps
                // non-Error throwables in BootstrapMethodError.
                Object $made = $boot.invokeWithArguments($a);
                if (!($made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)$made).getTarget().type().equals($a[2])) {
                    throw new WrongMethodTypeException();
                }
                return $made;
            }
            catch (Error $e) {
                throw $e;
            }
            catch (Throwable $t) {
                throw new BootstrapMethodError($t);
            }
        }

        public static Object constant(MethodHandle $boot, Object ... $a) {
            try {
                // The handle must take a Lookup as its first of at least two parameters.
                if ($boot.type().parameterCount() < 2 || $boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(type) casts the bootstrap result to the requested class.
                return MethodHandles.identity((Class<?>)$a[2]).invoke($boot.invokeWithArguments($a));
            }
            catch (Error $e) {
                throw $e;
            }
            catch (Throwable $t) {
                throw new BootstrapMethodError($t);
            }
        }

        public static LinkageError failure(ReflectiveOperationException $e) {
            // A LinkageError cause is reused. Otherwise the exception type selects the Error
            // subclass, defaulting to IncompatibleClassChangeError.
            if ($e.getCause() instanceof LinkageError) {
                return (LinkageError)$e.getCause();
            }
            LinkageError $l = new IncompatibleClassChangeError($e.getMessage());
            if ($e instanceof IllegalAccessException) {
                $l = new IllegalAccessError($e.getMessage());
            }
            if ($e instanceof NoSuchMethodException) {
                $l = new NoSuchMethodError($e.getMessage());
            }
            if ($e instanceof NoSuchFieldException) {
                $l = new NoSuchFieldError($e.getMessage());
            }
            $l.initCause($e.getCause() == null ? $e : $e.getCause());
            return $l;
        }

        /**
         * The unchecked cast lets a checked Throwable escape undeclared.
         */
        public static <T extends Throwable> RuntimeException pass(Throwable $e) throws T {
            throw (T)$e;
        }

        public static class Keep
        implements Linkage {
            private final Object value;
            private final LinkageError error;

            Keep(Object $v, LinkageError $e) {
                this.value = $v;
                this.error = $e;
            }

            @Override
            public Object get() {
                // A stored error is rethrown on every call, ahead of the value.
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }
        }
    }
}
