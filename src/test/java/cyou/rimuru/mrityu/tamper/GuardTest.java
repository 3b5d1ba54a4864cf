package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.boss.TamperWatch;
import cyou.rimuru.mrityu.boss.l11I;
import org.junit.jupiter.api.Test;

class GuardTest {

    // The tests are not part of the mod: their classes come from another code source.
    @Test
    void refusesAChangeAskedFromOutsideTheModAndRecordsIt() {
        assertNotNull(II1l.do__4());
        int before = TamperWatch.do__13(null);
        assertTrue(l11I.do__7("move"));
        assertEquals(before + 1, TamperWatch.do__13(null));
        assertTrue(l11I.if_("stop"));
        assertEquals(before + 1, TamperWatch.do__13(null));
    }
}
