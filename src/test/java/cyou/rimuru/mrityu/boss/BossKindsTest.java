package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class BossKindsTest {

    @Test
    void aPhaseIndexNamesItsKindAndNoneOutsideTheKinds() {
        assertSame(lI1I.goto_, lI1I.do__2(lI1I.goto_.ordinal()));
        assertNull(lI1I.do__2(-1));
        assertNull(lI1I.do__2(lI1I.values().length));
    }

    @Test
    void ringSpreadRunsLinearlyBetweenItsKeyTicksAndHoldsPastTheEnds() {
        int[] ticks = lI1I.IIII.if__3;
        float[] spreads = lI1I.IIII.do__4;
        assertEquals(spreads[0], lI1I.IIII.do_(ticks[0] - 10));
        float middle = (ticks[0] + ticks[1]) / 2.0F;
        assertEquals((spreads[0] + spreads[1]) / 2.0F, lI1I.IIII.do_(middle), 1.0E-6F);
        assertEquals(spreads[spreads.length - 1], lI1I.IIII.do_(ticks[ticks.length - 1] + 100));
    }
}
