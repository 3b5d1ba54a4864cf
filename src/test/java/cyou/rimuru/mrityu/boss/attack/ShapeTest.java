/*
 * Tests Shape.do__6 hit checks against one AttackFrame at (0, 64, 0) and arrays of anchors. A
 * circle ignores height and uses the frame when there are no anchors. An expanding ring grows with
 * time and has gaps and a height limit. A wall has reach, safe spots and a far limit. An anchored
 * union uses its own point. The hits helper passes 1.8 and false as the remaining arguments.
 */
package cyou.rimuru.mrityu.boss.attack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ShapeTest {

    /**
     * The last argument answers NaN for every (x, z).
     */
    private static final AttackFrame FRAME = new AttackFrame(new Vec3(0, 64, 0), 0.0F, 1.0, 64.0, (x, z) -> Double.NaN);
    private static final Vec3[] AT_ORIGIN = {new Vec3(0, 64, 0)};

    private static boolean hits(Shape shape, Vec3[] anchors, double x, double y, double z, float t) {
        return shape.do__6(new Vec3(x, y, z), 1.8, FRAME, anchors, t, false);
    }

    @Test
    void aCircleIgnoresHeightAndFallsBackToTheFrameWithoutItsAnchor() {
        Shape circle = new Shape.Circle(0, 5.0);
        Vec3[] east = {new Vec3(10, 64, 0)};
        // Horizontal distance from (10, 0) to (13, 4) is exactly 5, the radius, so this hits even
        // at y = 200.
        assertTrue(hits(circle, east, 13, 200, 4, 0));
        // (16, 0) is 6 away from the anchor, past the radius of 5.
        assertFalse(hits(circle, east, 16, 64, 0, 0));
        // With null anchors the circle centres on the frame's origin, and (3, 64, 0) is 3 away.
        assertTrue(hits(circle, null, 3, 64, 0, 0));
    }

    @Test
    void anExpandingRingGrowsWithTimeAndLeavesItsGapsOpen() {
        Shape ring = new Shape.Expanding(0, 2.0, 1.0, 10.0, 1.0, 4.0, 12.0, new double[] {90.0}, 10.0);
        assertFalse(hits(ring, AT_ORIGIN, 0, 64, 5, 0));
        // At t = 0 a point 5 away is outside the ring; at t = 3 the ring has grown far enough to
        // hit it.
        assertTrue(hits(ring, AT_ORIGIN, 0, 64, 5, 3));
        // Same distance and time as the hit above, but this point falls in the ring's gap.
        assertFalse(hits(ring, AT_ORIGIN, 5, 64, 0, 3));
        // Height 90 is out of the ring's reach, even at the same x, z and time that hit at y = 64.
        assertFalse(hits(ring, AT_ORIGIN, 0, 90, 5, 3));
    }

    @Test
    void aWallStrikesItsReachButNotItsSafeSpotsNorBeyond() {
        Shape wall = new Shape.Wall(0, new Vec3[] {new Vec3(4, 0, 0)}, 2.0, true, 32.0);
        // A point near the wall's listed point is a safe spot and isn't struck.
        assertFalse(hits(wall, AT_ORIGIN, 5.5, 64, 1.5, 0));
        assertTrue(hits(wall, AT_ORIGIN, -10, 64, 0, 0));
        // x = 40 is past the wall's reach of 32, so it misses.
        assertFalse(hits(wall, AT_ORIGIN, 40, 64, 0, 0));
    }

    @Test
    void aPinnedUnionUsesItsOwnPointInsteadOfTheAnchors() {
        Shape pinned = new Shape.Anchored(new Vec3(100, 64, 100),
                new Shape.Composite(new Shape[] {new Shape.Circle(0, 1.0), new Shape.Circle(0, 3.0)}));
        // 102.5 is 2.5 from the pinned point: outside the 1.0 circle but inside the 3.0 one, so
        // the union hits.
        assertTrue(hits(pinned, AT_ORIGIN, 102.5, 64, 100, 0));
        // The origin anchor is ignored, so the origin itself is far from the pin and misses.
        assertFalse(hits(pinned, AT_ORIGIN, 0, 64, 0, 0));
    }
}
