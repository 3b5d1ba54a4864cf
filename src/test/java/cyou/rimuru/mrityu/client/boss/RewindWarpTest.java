/*
 * Tests TimeWarpAudio's pitch factor together with ClockState's freeze. A countdown lowers the
 * pitch. holdWarp freezes the clock and ramps the pitch, and releaseWarp lets the clock go after
 * one tick while the pitch climbs back to 1. A timed warp freezes the clock for a set number of
 * ticks and then restores both. The state is shared, so each test resets first.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class RewindWarpTest {

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Each tick passes the shared Minecraft instance.
            TimeWarpAudio.tick(Minecraft.getInstance());
        }
    }

    @Test
    void theRewindCountsDownThenHoldsItsWarpAndTheClockUntilItEnds() {
        TimeWarpAudio.reset();
        TimeWarpAudio.startCountdown(0.5);
        ticks(5);
        // After 5 ticks of the countdown started with 0.5, the pitch is 0.75 and the clock still
        // runs.
        assertEquals(0.75F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
        assertFalse(ClockState.isFrozen());
        TimeWarpAudio.holdWarp(0.1, 0.7);
        assertTrue(ClockState.isFrozen());
        assertEquals(0.75F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
        ticks(10);
        // Ten ticks into the hold, the pitch reaches 0.3, which is 1 - 0.7.
        assertEquals(0.3F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
        TimeWarpAudio.releaseWarp();
        ticks(1);
        assertFalse(ClockState.isFrozen());
        ticks(7);
        // Seven ticks after the release, the pitch is back to 1.
        assertEquals(1.0F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
    }

    @Test
    void aTimedWarpLastsItsSecondsAndLetsTheClockGo() {
        TimeWarpAudio.reset();
        TimeWarpAudio.startTimedWarp(5.0, 1.0, 0.3);
        ticks(1);
        // One tick in, the pitch is 0.7, which is 1 - 0.3.
        assertEquals(0.7F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
        ticks(18);
        assertTrue(ClockState.isFrozen());
        ticks(1);
        // The clock stays frozen through tick 19 and lets go on tick 20, with the pitch back at 1.
        assertFalse(ClockState.isFrozen());
        assertEquals(1.0F, TimeWarpAudio.pitchFactor(), 1.0E-6F);
    }
}
