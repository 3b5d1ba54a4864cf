package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class RewindWarpTest {

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            II11.tick(Minecraft.getInstance());
        }
    }

    @Test
    void theRewindCountsDownThenHoldsItsWarpAndTheClockUntilItEnds() {
        II11.reset();
        II11.startCountdown(0.5);
        ticks(5);
        assertEquals(0.75F, II11.pitchFactor(), 1.0E-6F);
        assertFalse(ClockState.isFrozen());
        II11.holdWarp(0.1, 0.7);
        assertTrue(ClockState.isFrozen());
        assertEquals(0.75F, II11.pitchFactor(), 1.0E-6F);
        ticks(10);
        assertEquals(0.3F, II11.pitchFactor(), 1.0E-6F);
        II11.releaseWarp();
        ticks(1);
        assertFalse(ClockState.isFrozen());
        ticks(7);
        assertEquals(1.0F, II11.pitchFactor(), 1.0E-6F);
    }

    @Test
    void aTimedWarpLastsItsSecondsAndLetsTheClockGo() {
        II11.reset();
        II11.startTimedWarp(5.0, 1.0, 0.3);
        ticks(1);
        assertEquals(0.7F, II11.pitchFactor(), 1.0E-6F);
        ticks(18);
        assertTrue(ClockState.isFrozen());
        ticks(1);
        assertFalse(ClockState.isFrozen());
        assertEquals(1.0F, II11.pitchFactor(), 1.0E-6F);
    }
}
