package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks the layout of the squares that Grid.do__2 returns around a point, and the signed distance
 * from a point to a square.
 */
class SquareGridTest {

    @Test
    void theSquaresAroundAPointAreAlignedToTheirSideAndCentredOnItsSquare() {
        // Side 4 and a span of 3 give 3 × 3 squares; 5.5 and -3.2 fall in the square starting at
        // (4, -4), which lands in the middle at index 4.
        List<Grid.Cell> squares = Grid.do__2(5.5, -3.2, 4, 3);
        assertEquals(9, squares.size());
        assertEquals(new Grid.Cell(0, -8, 4), squares.get(0));
        assertEquals(new Grid.Cell(4, -4, 4), squares.get(4));
        assertEquals(new Grid.Cell(8, 0, 4), squares.get(8));
    }

    @Test
    void theDistanceToASquareIsNegativeInsideAndPositiveOutside() {
        Grid.Cell square = new Grid.Cell(4, -4, 4);
        // (6, -2) lies inside [4, 8] × [-4, 0], 2 from the nearest edges, so the distance is
        // negative.
        assertEquals(-2.0, square.distanceTo(6.0, -2.0));
        // (10, -2) lies 2 past the edge at x 8.
        assertEquals(2.0, square.distanceTo(10.0, -2.0));
    }
}
