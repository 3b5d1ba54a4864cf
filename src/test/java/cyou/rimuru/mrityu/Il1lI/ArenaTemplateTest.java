/*
 * Samples ArenaTemplate.codeAt at fixed points: code 1 at y 0 and below, 255 in the hall above it,
 * 1 again where the shafts rise, and 0 at x 60.
 */
package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArenaTemplateTest {

    @Test
    void theShippedTemplateLaysAFloorUnderAHallOfAirThatTheShaftsClimbToTheTop() {
        assertEquals(1, ArenaTemplate.codeAt(0, 0, 0));
        assertEquals(1, ArenaTemplate.codeAt(30, -3, -100));
        assertEquals(255, ArenaTemplate.codeAt(0, 1, 0));
        assertEquals(255, ArenaTemplate.codeAt(-40, 87, 60));
        // At (50, 40, 0) the hall would read 255, so a 1 here can only come from a shaft.
        assertEquals(1, ArenaTemplate.codeAt(50, 40, 0));
        assertEquals(1, ArenaTemplate.codeAt(0, 6, 52));
        assertEquals(0, ArenaTemplate.codeAt(60, 0, 0));
        // An empty marker table would pass the codes yet place no markers, so its length is
        // checked too.
        assertTrue(ArenaTemplate.MARKER_HEIGHTS.length > 0);
    }
}
