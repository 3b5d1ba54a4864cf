package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class PoolStoreTest {

    private static final UUID PLAYER = new UUID(1, 1);
    private static final UUID OTHER = new UUID(3, 3);
    private static final UUID BOSS = new UUID(2, 2);

    @Test
    void hitsDrainThePoolUntilItRunsOutAndTheDeadTakeNoMore() {
        IIll store = new IIll();
        IIll.IIIl first = store.hit(PLAYER, BOSS, 1500f, 0, 18f, 2f);
        assertTrue(first.for_());
        assertEquals(4000f, first.do_());
        assertEquals(2500f, first.if_());
        assertTrue(first.do__2());
        assertTrue(first.int_());
        // Inside the cooldown only what exceeds the last hit is paid, and it does not show.
        IIll.IIIl second = store.hit(PLAYER, null, 2000f, 0, 0f, 0f);
        assertEquals(2000f, second.if_());
        assertFalse(second.do__2());
        IIll.IIIl last = store.hit(PLAYER, null, 5000f, 2, 0f, 0f);
        assertTrue(last.if__2());
        assertTrue(store.for_(PLAYER));
        assertNull(store.hit(PLAYER, BOSS, 1f, 2, 0f, 0f));
        assertNull(store.hit(OTHER, null, 1f, 0, 20f, 0f));
    }

    @Test
    void aSavedPoolLoadsBackOnlyWhenIntactAndCurrent() {
        IIll store = new IIll();
        store.hit(PLAYER, BOSS, 1000f, 0, 18f, 2f);
        byte[] saved = store.do__32(PLAYER);
        IIll loaded = new IIll();
        assertEquals(0, loaded.do__33(PLAYER, saved));
        assertEquals(3000f, loaded.do__4(PLAYER));
        assertEquals(BOSS, loaded.do__5(PLAYER));
        assertEquals(store.do__11(PLAYER), loaded.do__11(PLAYER));
        byte[] altered = saved.clone();
        altered[30] ^= 1;
        assertEquals(2, new IIll().do__33(PLAYER, altered));
        assertEquals(2, new IIll().do__33(OTHER, saved));
        // A record older than the pool held is not taken, and is reported.
        store.hit(PLAYER, null, 500f, 2, 0f, 0f);
        assertEquals(1, store.do__33(PLAYER, saved));
        assertEquals(2500f, store.do__4(PLAYER));
        assertTrue(store.do__35().get(0).do__4());
    }

    @Test
    void releasingABossHandsBackTheHealthFromBeforeItsPool() {
        IIll store = new IIll();
        store.hit(PLAYER, BOSS, 100f, 0, 18f, 2f);
        store.hit(OTHER, new UUID(9, 9), 100f, 0, 20f, 0f);
        assertEquals(List.of(new IIll.IIII(PLAYER, 18f, 2f)), store.do__31(BOSS));
        assertFalse(store.do__3(PLAYER));
        assertTrue(store.do__3(OTHER));
    }

    @Test
    void queuedDamageIsPaidByTheDrain() {
        IIll store = new IIll();
        store.hit(PLAYER, BOSS, 0f, 0, 20f, 0f);
        store.do__27(PLAYER, BOSS, 1200f, true);
        assertEquals(1200f, store.for__2(PLAYER));
        store.hit(PLAYER, BOSS, store.for__2(PLAYER), 15, 0f, 0f);
        assertEquals(0f, store.for__2(PLAYER));
        assertEquals(2800f, store.do__4(PLAYER));
    }
}
