package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ArenaTemplateTest {

    @Test
    void aNamedTemplateGivesItsBlocksInOrderWithCodesAndOffsets() {
        lIl11 template = lIl11.do_("template-test.txt");
        assertEquals(3, template.do__2());
        assertEquals(8, template.do__3(0));
        assertEquals(0, template.do__3(1));
        assertArrayEquals(new int[]{0, 7, -2}, template.do__4(2));
    }

    @Test
    void aNameWithoutATemplateGivesNoneSoTheCarveStampsNothing() {
        assertNull(lIl11.do_("no-such-template.txt"));
    }
}
