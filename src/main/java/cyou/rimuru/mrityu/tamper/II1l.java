package cyou.rimuru.mrityu.tamper;

import cyou.rimuru.mrityu.boss.l11I;

import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.util.Iterator;
import java.util.Objects;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * The start check and the caller check.
 * <ul>
 * <li>{@link #do__5} judges the classes the mod starts from: each must be present, belong to this mod,
 * and be loaded by this mod's class loader from this mod's code source (not replaced by a copy from
 * elsewhere). It returns null when they pass, else the reason; {@link #do_} tells whether the first
 * judgement, the one the mod's start asks for, passed. A later call judges its classes but leaves that
 * verdict as it is.</li>
 * <li>{@link #do__4} names the class that called into the mod from outside it, if any.</li>
 * </ul>
 */
public final class II1l {

    /** A class whose loader and code source stand for this mod's own. */
    private static final Class<?> HOME = II1l.class;

    /** Package prefix of this mod's classes: the package above this one. */
    private static final String ROOT = HOME.getPackageName().substring(0, HOME.getPackageName().lastIndexOf('.') + 1);

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static boolean judged;
    private static volatile boolean passed;

    private II1l() {
    }

    /** Judges the given classes; null when every one passes, else the reason for the first that fails. */
    public static String do__5(Class<?>... classes) {
        String reason = judge(classes);
        if (!judged) {
            judged = true;
            passed = reason == null;
        }
        return reason;
    }

    /** Whether the start check, the first judgement, passed. */
    public static boolean do_() {
        return passed;
    }

    /**
     * The class that called the asking method from outside this mod, or null when the caller is the
     * mod itself. The frames of this package and of {@link l11I} are passed over, the next frame is
     * the asking method, and platform (JDK) frames after it are looked through. A class of this mod
     * is one under its package, loaded by its class loader from its code source; a method that a
     * mixin of this mod merged into another class counts as the mod's too.
     */
    public static Class<?> do__4() {
        return WALKER.walk(frames -> {
            Iterator<StackWalker.StackFrame> it = frames.iterator();
            boolean asked = false;
            while (it.hasNext()) {
                StackWalker.StackFrame frame = it.next();
                Class<?> owner = frame.getDeclaringClass();
                if (!asked) {
                    asked = !isMachinery(owner);
                    continue;
                }
                if (isPlatform(owner)) continue;
                return isModClass(owner) || isMergedByMod(frame) ? null : owner;
            }
            return null;
        });
    }

    private static String judge(Class<?>[] classes) {
        if (classes == null || classes.length == 0) return "no classes were given to check";
        for (Class<?> type : classes) {
            String reason = judge(type);
            if (reason != null) return reason;
        }
        return null;
    }

    private static String judge(Class<?> type) {
        if (type == null) return "a checked class is missing";
        String name = type.getName();
        if (!name.startsWith(ROOT)) return name + " is not a class of this mod";
        if (type.getClassLoader() != HOME.getClassLoader()) return name + " was loaded by another class loader";
        if (!Objects.equals(location(type), location(HOME))) {
            return name + " was loaded from " + location(type) + ", not from " + location(HOME);
        }
        return null;
    }

    private static boolean isMachinery(Class<?> type) {
        return type == l11I.class || type.getPackageName().equals(HOME.getPackageName()) && isModClass(type);
    }

    private static boolean isMergedByMod(StackWalker.StackFrame frame) {
        try {
            return isMergedByMod(frame.getDeclaringClass()
                    .getDeclaredMethod(frame.getMethodName(), frame.getMethodType().parameterArray()));
        } catch (NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    /** Whether a mixin of this mod merged the method into its class. */
    static boolean isMergedByMod(Method method) {
        MixinMerged merged = method.getAnnotation(MixinMerged.class);
        return merged != null && merged.mixin().startsWith(ROOT);
    }

    private static boolean isModClass(Class<?> type) {
        return type.getName().startsWith(ROOT) && type.getClassLoader() == HOME.getClassLoader()
                && Objects.equals(location(type), location(HOME));
    }

    private static boolean isPlatform(Class<?> type) {
        ClassLoader loader = type.getClassLoader();
        return loader == null || loader == ClassLoader.getPlatformClassLoader();
    }

    private static String location(Class<?> type) {
        CodeSource source = type.getProtectionDomain().getCodeSource();
        URL url = source == null ? null : source.getLocation();
        return url == null ? null : url.toString();
    }
}
