package cyou.rimuru.mrityu.Il1lI;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.rimulib.client.render.PostPass;
import cyou.rimuru.rimulib.client.render.Uniforms;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Holds the post-process passes queued for rendering, split into direct and deferred passes.
 *
 * <p><b>GC:</b> {@link #passes()} hands back the <em>same</em> queue every time. It is
 * a backing list, not a snapshot: {@link #register} grows it and {@link #clear} resets it.
 */
public final class PostPassRegistry {
    private PostPassRegistry() {}

    /** Queued direct passes. Reused every frame — see the class doc for the GC notes. */
    private static final List<PostPass> passes = new ArrayList<>();

    /** Queued deferred passes. */
    private static final List<PostPass> deferredPasses = new ArrayList<>();

    /** Programs already warned about, so a bad name surfaces once rather than once a frame. */
    private static final Set<String> warnedPrograms = new HashSet<>();

    /**
     * Queue a post-process program as a direct pass.
     *
     * @param program the shader program name
     * @param setup   fills the program's uniforms
     */
    public static void register(String program, Consumer<Uniforms> setup) {
        register(program, false, setup);
    }

    /**
     * Queue a post-process program. Names without one of the known prefixes are warned
     * about once and dropped.
     *
     * @param program  the shader program name
     * @param deferred whether to queue it with the deferred passes
     * @param setup    fills the program's uniforms
     */
    public static void register(String program, boolean deferred, Consumer<Uniforms> setup) {
        if (program == null || !(program.startsWith(prefix0()) || program.startsWith(prefix1())
                || program.startsWith(prefix2()))) {
            warnOnce(program, fallbackName());
            return;
        }

        (deferred ? deferredPasses : passes).add(new PostPass(program, setup));
    }

    /** Re-queue already-built passes. */
    public static void registerAll(List<PostPass> queuedPasses, boolean deferred) {
        for (PostPass p : queuedPasses) {
            register(p.program(), deferred, p.setup());
        }
    }

    /** Log a warning for a program name, once per name. */
    public static void warnOnce(String program, String fallback) {
        if (warnedPrograms.add(String.valueOf(program))) {
            MrityuDemo.LOGGER.warn(warningMessage(), new Object[]{program, fallback});
        }
    }

    /** Drop all queued passes, then refresh {@code IIllI} from the current origin when either check holds. */
    public static void reload() {
        clear();

        if (AttackRuntime.hasAttacks() || cyou.rimuru.mrityu.client.boss.IlII.hasEffect()) {
            IIllI.refreshAround(IIIlI.getCameraPos());
        }
    }

    /** Empty both queues and reset the state held in {@code AttackStages} and {@code StreakBuffer}. */
    static void clear() {
        passes.clear();
        deferredPasses.clear();

        AttackStages.beginFrame();

        StreakBuffer.beginFrame();
    }

    /** Whether any pass is queued here or in {@code StreakBuffer}. */
    public static boolean hasPasses() {
        return !passes.isEmpty() || !deferredPasses.isEmpty() || StreakBuffer.anyShown();
    }

    /**
     * The live queue, in registration order. <em>Not</em> a copy — iterate it, but never
     * feed it back into {@link #register}.
     */
    static List<PostPass> passes() {
        return passes;
    }

    /** The deferred queue, in registration order. */
    static List<PostPass> deferredPasses() {
        return deferredPasses;
    }

    /** Bootstrap that decodes the string constants below. */
    @SuppressWarnings("unused")
    private static Object w(java.lang.invoke.MethodHandles.Lookup l, String n, Class<?> t, String s) {
        int k = (l.lookupClass().getName().hashCode() * 31 + n.hashCode()) ^ 0xda1462cc;
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            k = k * 1103515245 + 12345;
            c[i] ^= (k >>> 16);
        }
        if (t == long.class) return ((long) c[0] << 48) | ((long) c[1] << 32) | ((long) c[2] << 16) | c[3];
        if (t == int.class) return (c[0] << 16) | c[1];
        return new String(c).intern();
    }

    private static String prefix0() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static MethodHandle decodeHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(PostPassRegistry.class, "", decodeType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, cyou.rimuru.mrityu.Il1lI.PostPassRegistry.Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType decodeType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, Class.class, String.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static String prefix1() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String prefix2() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String fallbackName() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static String warningMessage() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.constant(decodeHandle(), MethodHandles.lookup(), "", String.class, ""), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return (String) linkage.get();
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... data) {
            try {
                Object site = bootstrap.invokeWithArguments(data);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(data[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... data) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = bootstrap.invokeWithArguments(data);
                return MethodHandles.identity((Class<?>) data[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
