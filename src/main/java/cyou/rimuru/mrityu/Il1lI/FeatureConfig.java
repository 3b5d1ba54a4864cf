/*
 * Keeps two on/off flags read from a properties file in the Fabric config directory, and re-reads
 * the file whenever its last-modified time differs from the one last seen. isEnabled calls reload,
 * which checks the file's time, then either writes a default file for a negative stamp or parses
 * the two keys into the static flags. Every file name, key, off value and default line comes from
 * cachedConstant. On first use it resolves an encoded value through the bootstrap method and
 * stores the value, or its LinkageError, in INDY_CACHE. Slot 1 of that cache holds the bootstrap
 * handle, and slots 0 and 2 to 15 hold constants.
 */
package cyou.rimuru.mrityu.Il1lI;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Lightweight feature toggle loaded from a properties file in the config directory. Edits are picked up
 * automatically by watching the file's last-modified time.
 */
public final class FeatureConfig {

    // Declared first: the static fields below resolve their values through this cache.
    private static final AtomicReferenceArray<CachedValue> INDY_CACHE = new AtomicReferenceArray<>(16);

    /**
     * Resolved during class initialisation, so INDY_CACHE must already exist when configFileName
     * runs, and a failure to resolve the name fails loading of the class.
     */
    private static final java.nio.file.Path CONFIG_FILE = FabricLoader.getInstance()
        .getConfigDir().resolve(configFileName());

    /**
     * Starts at a resolved sentinel rather than a real file time; reload does work only when the
     * observed stamp differs from this value.
     */
    private static long lastModified = initialModified();

    /**
     * Both flags start true and keep their last values whenever a reload skips parsing: unchanged
     * stamp, defaults just written, or a read error.
     */
    private static boolean enabled = true;
    private static boolean altEnabled = true;

    private FeatureConfig() {
    }

    /**
     * Every call checks the config file's time, so an edit on disk is seen by the next query
     * without a restart.
     */
    public static boolean isEnabled() {
        reload();
        return enabled;
    }

    private static void reload() {
        long modified;
        // A missing file and a failed time lookup each map to their own resolved stamp, so they go
        // through the same equality test as real times.
        try {
            modified = Files.exists(CONFIG_FILE) ? Files.getLastModifiedTime(CONFIG_FILE).toMillis() : missingModified();
        } catch (IOException e) {
            modified = errorModified();
        }

        // An unchanged stamp, including the same missing or error sentinel seen twice in a row,
        // skips all file work.
        if (modified == lastModified) {
            return;
        }

        // The stamp is recorded before any read or write, so a failure below is not retried until
        // the stamp changes again.
        lastModified = modified;

        // A negative stamp is treated as having no readable file: defaults are written, and the
        // flags keep their current values instead of being parsed from that file.
        if (modified < 0) {
            writeDefaults();
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ignored) {
            // A failed read leaves both flags as they were.
            return;
        }
        // A flag turns off only when its trimmed value equals the off value, ignoring case. Any
        // other text turns it on, and a missing key is replaced by the default string before the
        // same test.
        enabled = !properties.getProperty(enabledKey(), enabledDefault()).trim().equalsIgnoreCase(enabledOffValue());
        altEnabled = !properties.getProperty(altKey(), altDefault()).trim().equalsIgnoreCase(altOffValue());
    }


    /**
     * Writes the five default lines in order, then stores the new file's time so the next reload
     * sees an unchanged stamp and does not parse the file it just wrote.
     */
    private static void writeDefaults() {
        try {
            // Creating the parent first keeps the writer from failing on a missing config
            // directory.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                writer.write(defaultLine1());
                writer.write(defaultLine2());
                writer.write(defaultLine3());
                writer.write(defaultLine4());
                writer.write(defaultLine5());
            }
            lastModified = Files.getLastModifiedTime(CONFIG_FILE).toMillis();
        } catch (IOException ignored) {
            // Config folder may not be writable; the in-memory defaults still apply.
        }
    }

    // Decodes an encoded constant with a key derived from the caller class and the requested name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, Class<?> type, String encoded) {
        // Seeds the key from the lookup class name's hash times 31 plus the requested name's hash,
        // then XORs a fixed mask; int overflow wraps freely throughout.
        int key = (lookup.lookupClass().getName().hashCode() * 31) + name.hashCode();
        key ^= 0xF06E3625;
        char[] value = encoded.toCharArray();
        for (int i = 0; i < value.length; i++) {
            // Each character advances a linear congruential step and is XORed with the key's upper
            // 16 bits, exactly one char's width.
            key = key * 1103515245 + 12345;
            value[i] ^= key >>> 16;
        }
        // Packs a long from the first four decoded chars, 16 bits each, highest first; a shorter
        // encoded string throws here.
        if (type == long.class) {
            return (long) value[0] << 48 | (long) value[1] << 32 | (long) value[2] << 16 | value[3];
        }
        if (type == int.class) {
            // An int takes the first two chars as its high and low halves.
            return value[0] << 16 | value[1];
        }
        // Any other requested type gets the decoded text back, interned.
        return new String(value).intern();
    }

    /**
     * Slot 0; slot 1 is skipped because lookupDefaultBootstrap keeps the bootstrap handle there.
     */
    private static String configFileName() {
        return (String) cachedConstant(0, String.class);
    }

    private static long initialModified() {
        return (long) cachedConstant(2, long.class);
    }

    private static long missingModified() {
        return (long) cachedConstant(3, long.class);
    }

    private static long errorModified() {
        return (long) cachedConstant(4, long.class);
    }

    private static String enabledOffValue() {
        return (String) cachedConstant(5, String.class);
    }

    private static String enabledKey() {
        return (String) cachedConstant(6, String.class);
    }

    private static String enabledDefault() {
        return (String) cachedConstant(7, String.class);
    }

    private static String altOffValue() {
        return (String) cachedConstant(8, String.class);
    }

    private static String altKey() {
        return (String) cachedConstant(9, String.class);
    }

    private static String altDefault() {
        return (String) cachedConstant(10, String.class);
    }

    private static String defaultLine1() {
        return (String) cachedConstant(11, String.class);
    }

    private static String defaultLine2() {
        return (String) cachedConstant(12, String.class);
    }

    private static String defaultLine3() {
        return (String) cachedConstant(13, String.class);
    }

    private static String defaultLine4() {
        return (String) cachedConstant(14, String.class);
    }

    private static String defaultLine5() {
        return (String) cachedConstant(15, String.class);
    }

    // Resolves a constant once and caches either its value or the linkage failure.
    private static Object cachedConstant(int index, Class<?> type) {
        // A null slot means not yet resolved; even a null value is stored wrapped in a
        // CachedValue, so it is not re-resolved.
        CachedValue cached = INDY_CACHE.get(index);
        if (cached == null) {
            try {
                // The arguments are lookup, name, type and encoded text, in the bootstrap's
                // parameter order, and type is also the result type checked in constant. If
                // threads race, store keeps the first entry and all of them return it.
                cached = CachedValue.store(INDY_CACHE, index, constant(lookupDefaultBootstrap(FeatureConfig.class), MethodHandles.lookup(), "", type, ""), null);
            } catch (LinkageError error) {
                // Caching the error makes every later call for this slot throw the same
                // LinkageError without trying again.
                cached = CachedValue.store(INDY_CACHE, index, null, error);
            }
        }
        return cached.get();
    }

    private static MethodHandle lookupDefaultBootstrap(Class<?> owner) {
        CachedValue cached = INDY_CACHE.get(1);
        if (cached == null) {
            try {
                // The type must match bootstrap's shape, (Lookup, String, Class, String) returning
                // Object, for findStatic to accept it.
                MethodType type = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, String.class);
                MethodHandle handle = MethodHandles.lookup().findStatic(owner, "", type);
                cached = CachedValue.store(INDY_CACHE, 1, handle, null);
            } catch (ReflectiveOperationException exception) {
                // Reflective exceptions are turned into LinkageErrors so the single error field of
                // CachedValue can hold them.
                cached = CachedValue.store(INDY_CACHE, 1, null, wrapBootstrapFailure(exception));
            } catch (LinkageError error) {
                cached = CachedValue.store(INDY_CACHE, 1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static Object invokeCallSite(MethodHandle defaultBootstrap, Object... arguments) {
        try {
            Object callSite = defaultBootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return callSite;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    private static Object constant(MethodHandle defaultBootstrap, Object... arguments) {
        try {
            // Rejects a handle whose type cannot take a Lookup as its first argument before
            // invoking it.
            if (defaultBootstrap.type().parameterCount() < 2 || defaultBootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // Passing the result through identity of the requested class adapts it to that type. A
            // result that cannot convert, such as a String for long.class, throws
            // ClassCastException, which is wrapped below.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(defaultBootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Returns a LinkageError cause as is. Otherwise it picks an Error matching the exception kind
     * (access, method, field), using IncompatibleClassChangeError for anything else, and chains
     * the original cause or the exception itself.
     */
    private static LinkageError wrapBootstrapFailure(ReflectiveOperationException exception) {
        if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
        }
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
        return error;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException uncheckedThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a resolved value or the error from resolving it; once stored, an entry is never
     * replaced.
     */
    private static final class CachedValue {
        private final Object value;
        private final LinkageError error;

        private CachedValue(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CachedValue store(AtomicReferenceArray<CachedValue> cache, int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so the first stored entry wins and
            // losing threads read back the winner.
            cache.compareAndSet(index, null, new CachedValue(value, error));
            return cache.get(index);
        }

        private Object get() {
            // Rethrows the stored error on every access rather than returning a null value.
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
