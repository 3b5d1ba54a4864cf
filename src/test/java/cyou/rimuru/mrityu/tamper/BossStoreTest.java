/*
 * Exercises II11 as a store keyed by boss UUID. It covers one state per boss that hits wear down,
 * a loot claim that succeeds once after the boss breaks, restored byte records checked against the
 * one held, and skill runs that end without a cancel. Each test builds its own store.
 */
package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BossStoreTest {

    private static final UUID BOSS = new UUID(5, 5);

    @Test
    void aBrokenBossGivesItsLootOnceAndIsReleasedOnlyAfterIt() {
        II11 store = new II11();
        IlII.IIII state = store.do__17(BOSS, 2000f);
        // A second call with 3000 returns the same state, so the first value, 2000, stays the
        // starting point.
        assertSame(state, store.do__17(BOSS, 3000f));
        // A hit of 1500 leaves 2000 - 1500 = 500, which does not break the boss, so char_ stays
        // false.
        store.do__23(BOSS, null, 1500f, false);
        assertEquals(500f, state.do_());
        assertFalse(store.char_(BOSS));
        // 800 is more than the 500 left, which breaks the boss.
        store.do__23(BOSS, null, 800f, false);
        assertTrue(state.for_());
        assertTrue(store.try_(BOSS));
        assertFalse(store.else_(BOSS));
        // char_ succeeds only on the first call; only after that claim does else_ turn true and
        // do__19 return null.
        assertTrue(store.char_(BOSS));
        assertFalse(store.char_(BOSS));
        assertTrue(store.else_(BOSS));
        assertFalse(store.new_(BOSS));
        assertNull(store.do__19(BOSS));
    }

    @Test
    void aRestoredRecordIsCheckedAgainstTheOneHeld() {
        II11 store = new II11();
        byte[] record = {1, 2, 3};
        assertEquals(0, store.do__18(BOSS, 5, record, 7));
        assertArrayEquals(record, store.for__4(BOSS));
        assertEquals(0, store.do__18(BOSS, 5, record.clone(), 7));
        // With the same 5, different bytes or a lower number such as 4 give 2; a higher number, 6,
        // gives 1, and its bytes come back first from do__6.
        assertEquals(2, store.do__18(BOSS, 5, new byte[] {9}, 7));
        assertEquals(2, store.do__18(BOSS, 4, record, 7));
        assertEquals(1, store.do__18(BOSS, 6, new byte[] {4}, 7));
        assertArrayEquals(new byte[] {4}, store.do__6().get(0));
    }

    @Test
    void aSkillRunThatEndsWithoutBeingCancelledIsAViolation() {
        II11 store = new II11();
        Object cancelled = new Object();
        Object faulted = new Object();
        store.do__10(cancelled, BOSS, 0);
        store.do__10(faulted, BOSS, 0);
        store.if__12(faulted, 12);
        assertEquals(12, store.do__46(faulted));
        // Only the run passed to do__45 counts as cancelled; both runs then end with false.
        store.do__45(cancelled);
        store.do__13(cancelled, false);
        store.do__13(faulted, false);
        List<IlII.IIIl> found = store.do__38();
        assertEquals(1, found.size());
        assertSame(faulted, found.get(0).do__3());
        assertEquals(BOSS, found.get(0).do_());
        assertFalse(store.do__11(faulted));
    }
}
