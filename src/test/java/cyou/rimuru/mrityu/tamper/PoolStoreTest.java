/*
 * Exercises IIll, which keeps a pool for each player fighting a boss. Hits drain the pool, and a
 * saved record loads back only when unaltered and not older than the pool held. Releasing a boss
 * hands back each bound player's health and absorption from before the pool, and queued damage is
 * paid out of the pool. The two players start at 18 health with 2 absorption and at 20 with none.
 */
package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class PoolStoreTest {

    private static final UUID BOSS = new UUID(2, 2);

    private final ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD,
            new LevelData(false));
    private final ServerPlayer player = player(new UUID(1, 1), 18f, 2f);
    private final ServerPlayer other = player(new UUID(3, 3), 20f, 0f);

    private ServerPlayer player(UUID id, float health, float absorption) {
        ServerPlayer made = new ServerPlayer(level, "guarded", id);
        made.setHealth(health);
        made.setAbsorptionAmount(absorption);
        return made;
    }

    @Test
    void hitsDrainThePoolUntilItRunsOutAndTheDeadTakeNoMore() {
        IIll store = new IIll();
        // A first hit with BOSS opens a pool of 4000, so 1500 leaves 2500.
        IIll.IIIl first = store.do__17(player, BOSS, 1500f, 0);
        assertTrue(first.for_());
        assertEquals(4000f, first.do_());
        assertEquals(2500f, first.if_());
        assertTrue(first.do__2());
        assertTrue(first.int_());
        // Inside the cooldown only what exceeds the last hit is paid, and it does not show.
        IIll.IIIl second = store.do__17(player, null, 2000f, 0);
        // 2000 exceeds the previous 1500 by 500, so 2500 - 500 = 2000 remain.
        assertEquals(2000f, second.if_());
        assertFalse(second.do__2());
        // 5000 is more than the 2000 left, so the pool runs out and the player counts as dead;
        // later hits give null, as for a player with no pool.
        IIll.IIIl last = store.do__17(player, null, 5000f, 2);
        assertTrue(last.if__2());
        assertTrue(store.for_(player.getUUID()));
        assertNull(store.do__17(player, BOSS, 1f, 2));
        assertNull(store.do__17(other, null, 1f, 0));
        assertEquals(0, store.do__15(player, BOSS));
    }

    @Test
    void aSavedPoolLoadsBackOnlyWhenIntactAndCurrent() {
        UUID id = player.getUUID();
        IIll store = new IIll();
        // 1000 taken from a fresh 4000 leaves 3000, the value the saved record must bring back.
        store.do__17(player, BOSS, 1000f, 0);
        byte[] saved = store.do__32(id);
        IIll loaded = new IIll();
        assertEquals(0, loaded.do__33(id, saved));
        assertEquals(3000f, loaded.do__4(id));
        assertEquals(BOSS, loaded.do__5(id));
        assertEquals(store.do__11(id), loaded.do__11(id));
        byte[] altered = saved.clone();
        // Flipping one bit, or loading the record for another player, gives 2.
        altered[30] ^= 1;
        assertEquals(2, new IIll().do__33(id, altered));
        assertEquals(2, new IIll().do__33(other.getUUID(), saved));
        // A record older than the pool held is not taken, and is reported.
        store.do__17(player, null, 500f, 2);
        assertEquals(1, store.do__33(id, saved));
        assertEquals(2500f, store.do__4(id));
        assertTrue(store.do__35().get(0).do__4());
    }

    @Test
    void releasingABossHandsBackTheHealthFromBeforeItsPool() {
        IIll store = new IIll();
        // Before any pool exists do__15 gives 1; in the first test it gave 0 once the player was
        // dead.
        assertEquals(1, store.do__15(player, BOSS));
        store.do__17(player, BOSS, 100f, 0);
        store.do__17(other, new UUID(9, 9), 100f, 0);
        // Only the player bound to BOSS comes back, with the 18 health and 2 absorption it had
        // before its pool.
        assertEquals(List.of(new IIll.IIII(player.getUUID(), 18f, 2f)), store.do__31(BOSS));
        assertFalse(store.do__3(player.getUUID()));
        assertTrue(store.do__3(other.getUUID()));
    }

    @Test
    void queuedDamageIsPaidByTheDrain() {
        UUID id = player.getUUID();
        IIll store = new IIll();
        store.do__15(player, BOSS);
        store.do__27(id, BOSS, 1200f, true);
        assertEquals(1200f, store.for__2(id));
        // Paying the queued 1200 from a fresh 4000 leaves 2800 and empties the queue.
        store.do__17(player, BOSS, store.for__2(id), 15);
        assertEquals(0f, store.for__2(id));
        assertEquals(2800f, store.do__4(id));
        // A death outside any pool drops what was queued, so a new pool does not pay it.
        UUID outside = other.getUUID();
        store.do__27(outside, BOSS, 700f, true);
        store.for__3(other);
        store.do__15(other, BOSS);
        assertEquals(0f, store.for__2(outside));
    }
}
