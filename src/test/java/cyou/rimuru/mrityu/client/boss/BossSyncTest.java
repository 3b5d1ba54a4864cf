/*
 * Tests the client-side boss sync. BossCasts keeps a cast clock per boss id, set from a
 * BattleClockPayload and advanced by client ticks plus the partial tick. llIl takes BossPacket
 * signals, stays active for the synced ticks and a 60-tick hold, and stops at once on a zero
 * count.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.mrityu.Il1lI.BattleClockPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class BossSyncTest {

    @Test
    void castClockRunsOnFromTheLastSyncByClientTicks() {
        BossCasts.clear();
        // Boss 9's cast starts at 100, is synced at 40 ticks in, and strikes at 50.
        BossCasts.apply(new BattleClockPayload(3, 9, 100, 40, 50, 2, new int[0], new int[]{8, 16, 24, 60}));
        BossCasts.tick();
        BossCasts.tick();
        BossCasts.Cast cast = BossCasts.castOf(9);
        // 40 synced, plus 2 ticks, plus a partial 0.5 gives 42.5. Ticks since the strike are then
        // 42.5 - 50 = -7.5.
        assertEquals(42.5F, cast.ticksSinceStart(0.5F));
        assertEquals(-7.5F, cast.ticksSinceStrike(0.5F));
        assertEquals(50, cast.strikeAt());
        assertSame(cast, BossCasts.castStartedAt(9, 100));
        // The lookup matches only the exact start tick, 100.
        assertNull(BossCasts.castStartedAt(9, 99));
        // A resync with strike -1 makes the time since the strike NaN and marks the cast
        // interrupted.
        BossCasts.apply(new BattleClockPayload(3, 9, 100, 44, -1, 4, new int[0], new int[0]));
        assertTrue(Float.isNaN(BossCasts.castOf(9).ticksSinceStrike(0.0F)));
        assertTrue(BossCasts.castOf(9).isInterrupted());
    }

    @Test
    void signalRunsTheSyncedTicksThenHoldsSixtyMore() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        // A count of 5 ticks; 5 plus the 60-tick hold means the signal lasts 65 ticks.
        llIl.do__2(new BossPacket(5, 7, 0.0, 64.0, 0.0, true));
        assertTrue(llIl.isActive());
        assertFalse(llIl.isRendering());
        for (int tick = 0; tick < 64; tick++) {
            llIl.clientTick(minecraft);
        }
        assertTrue(llIl.isActive());
        // The 65th tick ends it.
        llIl.clientTick(minecraft);
        assertFalse(llIl.isActive());
        llIl.do__2(new BossPacket(5, 7, 0.0, 64.0, 0.0, true));
        // A packet with a count of 0 stops the signal the previous packet started.
        llIl.do__2(new BossPacket(0, 7, 0.0, 64.0, 0.0, true));
        assertFalse(llIl.isActive());
    }
}
