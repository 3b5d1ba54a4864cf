package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.Il1lI.I111I;
import cyou.rimuru.mrityu.Il1lI.I1lI1;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class BossSyncTest {

    @Test
    void castClockRunsOnFromTheLastSyncByClientTicks() {
        I1l1.clear();
        I1l1.apply(new I1lI1(3, 9, 100, 40, 50, 2, new int[0], new int[]{8, 16, 24, 60}));
        I1l1.tick();
        I1l1.tick();
        I1l1.Cast cast = I1l1.castOf(9);
        assertEquals(42.5F, cast.ticksSinceStart(0.5F));
        assertEquals(-7.5F, cast.ticksSinceStrike(0.5F));
        assertEquals(50, cast.strikeAt());
        assertSame(cast, I1l1.castStartedAt(9, 100));
        assertNull(I1l1.castStartedAt(9, 99));
        I1l1.apply(new I1lI1(3, 9, 100, 44, -1, 4, new int[0], new int[0]));
        assertTrue(Float.isNaN(I1l1.castOf(9).ticksSinceStrike(0.0F)));
        assertTrue(I1l1.castOf(9).isInterrupted());
    }

    @Test
    void signalRunsTheSyncedTicksThenHoldsSixtyMore() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(new ClientLevel.ClientLevelData(false), Level.OVERWORLD, new RegistryAccess());
        llIl.do__2(new I111I(5, 7, 0.0, 64.0, 0.0, true));
        assertTrue(llIl.isActive());
        assertFalse(llIl.isRendering());
        for (int tick = 0; tick < 64; tick++) {
            llIl.clientTick(minecraft);
        }
        assertTrue(llIl.isActive());
        llIl.clientTick(minecraft);
        assertFalse(llIl.isActive());
        llIl.do__2(new I111I(5, 7, 0.0, 64.0, 0.0, true));
        llIl.do__2(new I111I(0, 7, 0.0, 64.0, 0.0, true));
        assertFalse(llIl.isActive());
    }
}
