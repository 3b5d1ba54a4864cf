package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.MrityuDemo;
import cyou.rimuru.mrityu.boss.BossForce;
import cyou.rimuru.mrityu.boss.I11I;
import cyou.rimuru.mrityu.boss.IllI;
import cyou.rimuru.mrityu.boss.l11I;
import cyou.rimuru.mrityu.boss.l1ll;
import cyou.rimuru.mrityu.boss.lIII;
import cyou.rimuru.mrityu.boss.llIl;
import cyou.rimuru.mrityu.boss.llll;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * The start check runs once per run of the mod and keeps its verdict, so each test judges in a fresh copy of
 * the mod's classes, loaded by a loader of its own; the copy the other tests use is never judged.
 */
class StartCheckTest {

    /** The classes MrityuDemo.onInitialize hands the check, in its order. */
    private static final Class<?>[] START = {MrityuDemo.class, cyou.rimuru.mrityu.boss.II1l.class, IllI.class,
            II11.class, llll.class, lIII.class, llIl.class, I11I.class, l11I.class, BossForce.class, l1ll.class,
            III1.class, IIlI.class};

    /**
     * The platform loader as parent cannot see the application class path, so classes found in the
     * given code sources are defined again by this loader rather than delegated to the copies the
     * tests already use.
     */
    private static URLClassLoader fresh(Class<?>... homes) {
        return new URLClassLoader(Stream.of(homes)
                .map(home -> home.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new),
                ClassLoader.getPlatformClassLoader());
    }

    private static Class<?>[] start(ClassLoader loader) throws ClassNotFoundException {
        Class<?>[] copies = new Class<?>[START.length];
        // Passing false loads each copy without initializing it, and the order of START is kept.
        for (int i = 0; i < START.length; i++) copies[i] = Class.forName(START[i].getName(), false, loader);
        return copies;
    }

    /**
     * The array is cast to Object so reflection passes it as the single Class[] argument rather
     * than spreading it as varargs; the result is null on a pass and a reason otherwise.
     */
    private static String check(ClassLoader loader, Class<?>... classes) throws Exception {
        return (String) loader.loadClass(II1l.class.getName()).getMethod("do__5", Class[].class)
                .invoke(null, (Object) classes);
    }

    /**
     * Reads the verdict kept by the copy of II1l that belongs to this loader.
     */
    private static boolean passed(ClassLoader loader) throws Exception {
        return (Boolean) loader.loadClass(II1l.class.getName()).getMethod("do_").invoke(null);
    }

    @Test
    void theStartsClassesPassAndNoLaterCallChangesTheVerdict() throws Exception {
        try (URLClassLoader mod = fresh(II1l.class)) {
            assertNull(check(mod, start(mod)));
            assertTrue(passed(mod));
            // The later call still reports its own refusal, yet the verdict from the first check
            // stays true.
            assertNotNull(check(mod, String.class));
            assertTrue(passed(mod));
        }
    }

    @Test
    void aRefusalAtTheStartStaysWhenALaterCallPasses() throws Exception {
        try (URLClassLoader mod = fresh(II1l.class)) {
            Class<?>[] classes = start(mod);
            // Index 3 gets the II11 from the tests' own loader instead of the fresh copy, which is
            // what the refusal names.
            classes[3] = II11.class;
            assertEquals(II11.class.getName() + " was loaded by another class loader", check(mod, classes));
            assertNull(check(mod, start(mod)));
            assertFalse(passed(mod));
        }
    }

    @Test
    void refusesMissingForeignMisplacedOrNoClasses() throws Exception {
        // The tests' code source is added so the mod's loader can load StartCheckTest itself.
        try (URLClassLoader mod = fresh(II1l.class, StartCheckTest.class)) {
            Class<?>[] classes = start(mod);
            classes[12] = null;
            assertEquals("a checked class is missing", check(mod, classes));
            // After the first refusal each further call still returns its own reason, here for an
            // empty array and for a class outside the mod.
            assertFalse(passed(mod));
            assertEquals("no classes were given to check", check(mod));
            assertEquals("java.lang.String is not a class of this mod", check(mod, String.class));
            // In the mod's package and loaded by its loader, but from the tests' code source.
            String misplaced = check(mod, mod.loadClass(StartCheckTest.class.getName()));
            assertTrue(misplaced.startsWith(StartCheckTest.class.getName() + " was loaded from "), misplaced);
        }
    }
}
