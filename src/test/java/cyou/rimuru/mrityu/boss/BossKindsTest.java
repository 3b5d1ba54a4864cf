package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks GridTimeline.spreadAt against its key tables: clamped before the first tick, linear
 * between ticks, and held after the last tick.
 */
class BossKindsTest {

    @Test
    void ringSpreadRunsLinearlyBetweenItsKeyTicksAndHoldsPastTheEnds() {
        int[] ticks = BossEventKind.GridTimeline.SPREAD_KEY_TICKS;
        float[] spreads = BossEventKind.GridTimeline.SPREAD_VALUES;
        assertEquals(spreads[0], BossEventKind.GridTimeline.spreadAt(ticks[0] - 10));
        float middle = (ticks[0] + ticks[1]) / 2.0F;
        // Midway between the first two key ticks, the spread is the mean of their values.
        assertEquals((spreads[0] + spreads[1]) / 2.0F, BossEventKind.GridTimeline.spreadAt(middle), 1.0E-6F);
        assertEquals(spreads[spreads.length - 1], BossEventKind.GridTimeline.spreadAt(ticks[ticks.length - 1] + 100));
    }
}
