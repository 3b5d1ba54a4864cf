package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BossKindsTest {

    @Test
    void ringSpreadRunsLinearlyBetweenItsKeyTicksAndHoldsPastTheEnds() {
        int[] ticks = lI1I.GridTimeline.SPREAD_KEY_TICKS;
        float[] spreads = lI1I.GridTimeline.SPREAD_VALUES;
        assertEquals(spreads[0], lI1I.GridTimeline.spreadAt(ticks[0] - 10));
        float middle = (ticks[0] + ticks[1]) / 2.0F;
        assertEquals((spreads[0] + spreads[1]) / 2.0F, lI1I.GridTimeline.spreadAt(middle), 1.0E-6F);
        assertEquals(spreads[spreads.length - 1], lI1I.GridTimeline.spreadAt(ticks[ticks.length - 1] + 100));
    }
}
