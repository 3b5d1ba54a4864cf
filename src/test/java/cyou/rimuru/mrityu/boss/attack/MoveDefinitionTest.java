/*
 * Tests MoveDefinition's builder. It lays out phase 1, then settings for each band, then a phase 2
 * override, then a carve for all phases, and maps stages 3 and 4 to phases 1 and 2. A later phase
 * keeps phase 1's duration, but its windup, points and groups are its own. phaseForStage returns
 * the same instance for phase 1's stage and a phase-2 definition for stage 4.
 */
package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoveDefinitionTest {

    /** Two phases laid out the way the move files do it: per phase, per band, then for all phases. */
    private static MoveDefinition twoPhaseMove() {
        // Phase 1: windup 30, duration 60, and one led point at -24.
        MoveDefinition.MoveBuilder builder = MoveDefinition.builder(MoveDefinition.MoveKind.if_, 12, "ring")
                .windup(30).duration(60).point(TargetPoint.target(-24, 0.0F));
        builder.firstBand().hit(0, 8, new Shape.Circle(0, 2.0), 17.0F, 0.0, 0);
        builder.secondBand().hit(0, 8, new Shape.Circle(0, 2.0), 17.0F, 0.0, 0);
        // Phase 2 changes the windup to 26 and adds two points of its own, a led one and a fixed
        // one. It doesn't set a duration, so the 60 carries over.
        builder.phase(2).windup(26).point(TargetPoint.target(-24, 0.0F)).point(TargetPoint.fixed(0.0, 20.0, 0.0));
        // Phase 2's only group is in the first band; with no second band, groupCount(true) is 0
        // for it.
        builder.firstBand().hit(12, 8, new Shape.Circle(1, 2.0), 8.5F, 0.0, 0);
        // A carve added for all phases is counted once in each phase.
        builder.forAllPhases().carve(9, context -> { });
        // stages(3, 4) maps stage 3 to phase 1 and stage 4 to phase 2. area() makes the area flag
        // true.
        return builder.stages(3, 4).area().build();
    }

    @Test
    void aLaterPhaseKeepsItsTimingButStartsWithItsOwnPointsAndGroups() {
        MoveDefinition first = twoPhaseMove();
        MoveDefinition second = first.phaseForStage(4);
        assertEquals(1, first.phaseNumber);
        assertEquals(2, second.phaseNumber);
        assertEquals(26, second.windup);
        // Duration 60 comes from phase 1, because phase 2 didn't set one.
        assertEquals(60, second.duration());
        assertEquals(2, second.pointCount());
        assertEquals(1, second.groupCount(false));
        assertEquals(0, second.groupCount(true));
        assertEquals(1, first.carveCount());
        assertEquals(1, second.carveCount());
    }

    @Test
    void theListedStagesPickThePhasesInOrder() {
        MoveDefinition first = twoPhaseMove();
        // The stage mapped to phase 1 gives back the very same object.
        assertSame(first, first.phaseForStage(3));
        assertEquals(2, first.phaseForStage(4).phaseNumber);
        assertFalse(first.hasStage(2));
        assertTrue(first.hasStage(4));
        assertSame(MoveDefinition.Availability.do_, first.availability);
        // A move built with no stages and no bands reports else_, where the two-phase move reports
        // do_.
        assertSame(MoveDefinition.Availability.else_, MoveDefinition.builder(MoveDefinition.MoveKind.new_, 70, "special").build().availability);
    }

    @Test
    void aSecondBandMakesTheMoveChooseOne() {
        MoveDefinition first = twoPhaseMove();
        assertTrue(first.hasSecondBand());
        // Only phase 1 set second-band hits, so the phase 2 definition has none.
        assertFalse(first.phaseForStage(4).hasSecondBand());
        assertTrue(first.area);
    }

    @Test
    void aGroupIsKnownOnceEveryPointItsShapeReadsIsFixed() {
        MoveDefinition first = twoPhaseMove();
        // Phase 1's group gives -24, the led point's value. Phase 2's group starts at tick 12,
        // reads point 1 and gives -26.
        assertEquals(-24, first.fixedFrom(first.group(false, 0)));
        MoveDefinition second = first.phaseForStage(4);
        assertEquals(-26, second.fixedFrom(second.group(false, 0)));
        // No parameter was set in this builder, so the given fallback, 5.0, comes back.
        assertEquals(5.0F, first.param(0, 5.0F));
    }
}
