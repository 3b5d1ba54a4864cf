package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BossKindsTest {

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
