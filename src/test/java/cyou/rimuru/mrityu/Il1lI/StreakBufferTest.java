package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Checks that StreakBuffer stores streak points relative to its origin, that a buffer counts as
 * shown only in the frame it was shown in, and that a full buffer refuses further streaks.
 */
class StreakBufferTest {

    @Test
    void streaksAreKeptRelativeToTheOriginAndShownOnlyInTheirFrame() {
        StreakBuffer buffer = StreakBuffer.forKey(new Object());
        // forKey returns a buffer per key, so it is cleared first to start the count at zero.
        buffer.clear();
        buffer.setOrigin(new Vec3(100, 64, -20));
        assertTrue(buffer.addStreak(101, 70, -18, 1F, 100, 80, -20, 2F, 3F, 4F, 5F, 1));
        assertEquals(1, buffer.count);
        // The first point relative to the origin (100, 64, -20): 101 - 100 = 1, 70 - 64 = 6, -18 +
        // 20 = 2.
        assertEquals(1F, buffer.data[0]);
        assertEquals(6F, buffer.data[1]);
        assertEquals(2F, buffer.data[2]);
        // The second point's y, 80 - 64 = 16, is at index 5.
        assertEquals(16F, buffer.data[5]);

        StreakBuffer.beginFrame();
        buffer.show(2.5F, 0.5F);
        assertTrue(StreakBuffer.shownBuffers().contains(buffer));
        // A new frame forgets which buffers were shown, so nothing is shown until show is called
        // again.
        StreakBuffer.beginFrame();
        assertFalse(StreakBuffer.anyShown());
    }

    @Test
    void aFullBufferRefusesMoreStreaks() {
        StreakBuffer buffer = StreakBuffer.forKey(new Object());
        // Adds exactly MAX_STREAKS streaks, filling every slot.
        for (int i = 0; i < StreakBuffer.MAX_STREAKS; i++) {
            buffer.addStreak(0, 0, 0, 0F, 1, 1, 1, 0F, 0F, 0F, 0F, 0);
        }
        // The refused add returns false and leaves the count unchanged.
        assertFalse(buffer.addStreak(0, 0, 0, 0F, 1, 1, 1, 0F, 0F, 0F, 0F, 0));
        assertEquals(StreakBuffer.MAX_STREAKS, buffer.count);
    }
}
