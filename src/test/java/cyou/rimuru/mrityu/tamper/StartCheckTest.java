package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.boss.l11I;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class StartCheckTest {

    @Test
    void passesTheModsOwnClassesAndRecordsTheVerdict() {
        assertNull(II1l.do__5(II11.class, III1.class, IIlI.class, l11I.class));
        assertTrue(II1l.do_());
    }

    @Test
    void refusesMissingForeignOrNoClasses() {
        assertNotNull(II1l.do__5(II11.class, null));
        assertFalse(II1l.do_());
        assertNotNull(II1l.do__5(II11.class, String.class));
        assertNotNull(II1l.do__5());
        // In the mod's package, but not loaded from the mod's code source.
        assertNotNull(II1l.do__5(StartCheckTest.class));
    }

    @Test
    void refusesACopyLoadedByAnotherLoader() throws Exception {
        URL home = II11.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader other = new URLClassLoader(new URL[] {home}, ClassLoader.getPlatformClassLoader())) {
            Class<?> copy = other.loadClass(III1.class.getName());
            assertNotSame(III1.class, copy);
            assertNotNull(II1l.do__5(II11.class, copy));
            assertFalse(II1l.do_());
        }
    }
}
