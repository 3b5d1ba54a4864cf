package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArenaTemplateTest {

    @Test
    void theShippedTemplateLaysAFloorUnderAHallOfAirThatTheShaftsClimbToTheTop() {
        assertEquals(1, lI1l1.codeAt(0, 0, 0));
        assertEquals(1, lI1l1.codeAt(30, -3, -100));
        assertEquals(255, lI1l1.codeAt(0, 1, 0));
        assertEquals(255, lI1l1.codeAt(-40, 87, 60));
        assertEquals(1, lI1l1.codeAt(50, 40, 0));
        assertEquals(1, lI1l1.codeAt(0, 6, 52));
        assertEquals(0, lI1l1.codeAt(60, 0, 0));
        assertTrue(lI1l1.MARKER_HEIGHTS.length > 0);
    }
}
