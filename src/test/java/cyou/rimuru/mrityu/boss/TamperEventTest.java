/*
 * Tests TamperBossEvent against the shared TamperState.INSTANCE. While an event runs, the server's
 * game elements are paused, and the event ends once its count of ticks is used up. A tamper target
 * with an end game time makes every other player count as "other" until that time. JUnit builds a
 * new instance for each test, so the server and level fields are fresh every time. The singleton
 * lives across tests, which is why it is reset after each one.
 */
package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.Il1lI.BossPacket;
import cyou.rimuru.rimulib.net.RimuNet;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TamperEventTest {

    private final MinecraftServer server = new MinecraftServer(Path.of("world"));
    private final ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));

    @AfterEach
    void endTheEvent() {
        // Clears the active event and the target on the static singleton, so one test's state
        // doesn't leak into the next.
        TamperState.INSTANCE.setActive(0, null, false);
        TamperState.INSTANCE.setTarget(null, 0L);
    }

    @Test
    void whileTheEventRunsTheWorldPausesAndItEndsWhenItsCountRunsOutAndTheWorldRunsAgain() {
        ServerPlayer player = new ServerPlayer(level, "watcher", new UUID(3, 4));
        Online.join(player);
        try {
            RimuNet.s2c(BossPacket.TYPE, BossPacket.CODEC);
        } catch (IllegalStateException alreadyRegistered) {
            // The start registers the signal once per run.
        }
        // A count of 12: the single tick at the next line plus 11 more in the loop below makes the
        // 12 calls asserted after it.
        TamperState.INSTANCE.setActive(12, new UUID(9, 9), true);

        TamperBossEvent.tick(server);
        assertFalse(server.tickRateManager.runGameElements);
        assertTrue(TamperBossEvent.isActive());
        int ticks = 1;
        // Calls tick until the event reports inactive, counting each call, including the first one
        // above.
        while (TamperBossEvent.isActive()) {
            TamperBossEvent.tick(server);
            ticks++;
        }
        assertEquals(12, ticks);
        assertFalse(TamperState.INSTANCE.isVisible());
        // Right after the event ends, this check on the level still holds. It turns false only
        // after the server has run one tick of its own.
        assertTrue(cyou.rimuru.mrityu.tamper.II11.do__8.do__4(level));
        server.tickServer(() -> true);
        assertFalse(cyou.rimuru.mrityu.tamper.II11.do__8.do__4(level));
    }

    @Test
    void whileATamperTargetIsSetOnlyItCanBeHitUntilItsEndTick() {
        ServerPlayer target = new ServerPlayer(level, "target", new UUID(1, 1));
        ServerPlayer other = new ServerPlayer(level, "other", new UUID(2, 2));
        // The end tick is 20 game ticks ahead, so the target is live and the other player is kept
        // out.
        TamperBossEvent.setTarget(target.getUUID(), level.getGameTime() + 20L);
        assertTrue(TamperBossEvent.isOtherTarget(other));
        assertFalse(TamperBossEvent.isOtherTarget(target));
        assertTrue(TamperBossEvent.isTarget(target));
        // Setting the end tick to the current game time makes the target lapse at once. Both
        // checks then go false, so a target holds only while game time is below its end tick.
        TamperBossEvent.setTarget(target.getUUID(), level.getGameTime());
        assertFalse(TamperBossEvent.isOtherTarget(other));
        assertFalse(TamperBossEvent.isTarget(target));
    }
}
