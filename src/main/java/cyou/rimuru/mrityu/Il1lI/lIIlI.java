/*
 * Defines three damage-type keys and builds damage sources from them against a level's registry.
 * All three keys share one namespace and take their paths from constant$ methods, which decode a
 * string on first use and cache it, or the error, in this class's own Linkage cells. create wraps
 * a registered type in a BossDamageSource and, when the key is absent, reports through TamperWatch
 * and falls back to the generic-kill type. ofEntity builds a plain source and throws when the key
 * is absent.
 */
package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.boss.TamperWatch;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;

public final class lIIlI {

    /**
     * Initialised in declaration order during class loading, so the first key triggers decoding of
     * the decoder handle and the namespace, and a decode failure aborts class initialisation.
     */
    public static final ResourceKey<DamageType> KEY_0 = key(constant$0());
    public static final ResourceKey<DamageType> KEY_1 = key(constant$1());
    public static final ResourceKey<DamageType> KEY_2 = key(constant$2());

    private lIIlI() {}

    private static ResourceKey<DamageType> key(String path) {
        // constant$3 is called for each key but decodes only once, after which its value is read
        // from cell 4.
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath(constant$3(), path));
    }

    public static DamageSource create(ServerLevel level, ResourceKey<DamageType> key, cyou.rimuru.mrityu.boss.II1l source) {
        Registry<DamageType> registry = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // An Optional lookup instead of getOrThrow lets a missing type still yield a usable
        // source.
        Optional<Holder.Reference<DamageType>> holder = registry.get(key);
        if (holder.isPresent()) {
            return new cyou.rimuru.mrityu.boss.BossDamageSource(holder.get(), key, source);
        }
        // The message places the key's identifier between two decoded strings.
        TamperWatch.trespass(constant$5() + key.identifier() + constant$4());
        // The fallback still passes the requested key to BossDamageSource, and getOrThrow throws
        // if the generic-kill type is missing as well.
        return new cyou.rimuru.mrityu.boss.BossDamageSource(registry.getOrThrow(DamageTypes.GENERIC_KILL), key, source);
    }

    public static DamageSource ofEntity(ServerLevel level, ResourceKey<DamageType> key, Entity source) {
        Registry<DamageType> registry = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
        // Unlike create, this throws when the key is not registered; the same entity fills both
        // entity arguments.
        return new DamageSource(registry.getOrThrow(key), source, source);
    }

    // Caches each lazily resolved constant or handle, or the error from resolving it, in its own cell.
    private static final class Linkage {
        /**
         * Separate from lIIl's cells: constant$0 uses cell 0, the decoder handle uses cell 1, and
         * constant$1 to constant$5 use cells 2 to 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins, and every racing caller returns that stored value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each call; nothing retries it.
            if (error != null) throw error;
            return value;
        }

        @SuppressWarnings("unused")
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Casting through an identity handle for the expected type turns a wrongly typed
                // result into a ClassCastException, which the catch below wraps in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                // Errors, LinkageErrors among them, pass through unchanged so the constant$
                // methods can cache them.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Later instanceof checks override earlier ones, and the cause attached is the reflective
         * exception's own cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError ex) return ex;
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) ex = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) ex = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) ex = new NoSuchFieldError(e.getMessage());
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes an encoded constant, keyed by the calling class name and the constant's name.
    private static Object eK(MethodHandles.Lookup lk, String n, Class<?> t, String s) {
        // Name and lookup-class hashes, mixed with this method's own fixed value, seed a linear
        // congruential generator whose upper 16 bits are XORed into each character; long and int
        // results use the first four or first two characters.
        int k = (n.hashCode() + lk.lookupClass().getName().hashCode() * 31) ^ 0x5FB009E2;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) { k = k * 1103515245 + 12345; c[i] ^= (char) (k >>> 16); }
        if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
        if (t == int.class) return (c[0] << 16) | c[1];
        return new String(c).intern();
    }

    private static String constant$0() {
        Linkage L = Linkage.cells.get(0);
        if (L == null) {
            try { L = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(0, null, le); }
        }
        return (String) L.get();
    }
    private static MethodHandle decodeHandle() {
        Linkage L = Linkage.cells.get(1);
        if (L == null) {
            // Finds this class's static decoder by reflection, with failures mapped by
            // Linkage.failure and cached in cell 1.
            try { L = Linkage.keep(1, MethodHandles.lookup().findStatic(lIIlI.class, "", decodeType()), null); } catch (ReflectiveOperationException e) { L = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError le) { L = Linkage.keep(1, null, le); }
        }
        return (MethodHandle) L.get();
    }
    private static MethodType decodeType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, String.class}); }
    private static String constant$1() {
        Linkage L = Linkage.cells.get(2);
        if (L == null) {
            try { L = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(2, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$2() {
        Linkage L = Linkage.cells.get(3);
        if (L == null) {
            try { L = Linkage.keep(3, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(3, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$3() {
        Linkage L = Linkage.cells.get(4);
        if (L == null) {
            // Namespace shared by all three keys, cached in cell 4 after the first call.
            try { L = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "bar", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(4, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$4() {
        Linkage L = Linkage.cells.get(5);
        if (L == null) {
            try { L = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(5, null, le); }
        }
        return (String) L.get();
    }
    private static String constant$5() {
        Linkage L = Linkage.cells.get(6);
        if (L == null) {
            try { L = Linkage.keep(6, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null); } catch (LinkageError le) { L = Linkage.keep(6, null, le); }
        }
        return (String) L.get();
    }
}
