package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoveDefinitionTest {

    /** Two phases laid out the way the move files do it: per phase, per band, then for all phases. */
    private static IlII twoPhaseMove() {
        IlII.IIIl builder = IlII.do__21(IlII.IllI.if_, 12, "ring")
                .do__4(30).if_(60).do__5(IIII.do__2(-24, 0.0F));
        builder.for__2().do__11(0, 8, new Shape.Circle(0, 2.0), 17.0F, 0.0, 0);
        builder.if__2().do__11(0, 8, new Shape.Circle(0, 2.0), 17.0F, 0.0, 0);
        builder.for_(2).do__4(26).do__5(IIII.do__2(-24, 0.0F)).do__5(IIII.do__3(0.0, 20.0, 0.0));
        builder.for__2().do__11(12, 8, new Shape.Circle(1, 2.0), 8.5F, 0.0, 0);
        builder.do__7().do__14(9, context -> { });
        return builder.if__4(3, 4).case_().do__19();
    }

    @Test
    void aLaterPhaseKeepsItsTimingButStartsWithItsOwnPointsAndGroups() {
        IlII first = twoPhaseMove();
        IlII second = first.do__15(4);
        assertEquals(1, first.long_);
        assertEquals(2, second.long_);
        assertEquals(26, second.new_);
        assertEquals(60, second.for_());
        assertEquals(2, second.new_());
        assertEquals(1, second.do__7(false));
        assertEquals(0, second.do__7(true));
        assertEquals(1, first.if__2());
        assertEquals(1, second.if__2());
    }

    @Test
    void theListedStagesPickThePhasesInOrder() {
        IlII first = twoPhaseMove();
        assertSame(first, first.do__15(3));
        assertEquals(2, first.do__15(4).long_);
        assertFalse(first.do__4(2));
        assertTrue(first.do__4(4));
        assertSame(IlII.IIl1.do_, first.do__3);
        assertSame(IlII.IIl1.else_, IlII.do__21(IlII.IllI.new_, 70, "special").do__19().do__3);
    }

    @Test
    void aSecondBandMakesTheMoveChooseOne() {
        IlII first = twoPhaseMove();
        assertTrue(first.if_());
        assertFalse(first.do__15(4).if_());
        assertTrue(first.case__2);
    }

    @Test
    void aGroupIsKnownOnceEveryPointItsShapeReadsIsFixed() {
        IlII first = twoPhaseMove();
        assertEquals(-24, first.do__19(first.do__8(false, 0)));
        IlII second = first.do__15(4);
        assertEquals(-26, second.do__19(second.do__8(false, 0)));
        assertEquals(5.0F, first.do__18(0, 5.0F));
    }
}
