/*
 * Checks that Il11 marks fight 3, and not fight 4, after a payload for fight 3 with 1 as its third
 * argument, and unmarks it when a newer payload for the same fight carries 0 there.
 */
package cyou.rimuru.mrityu.client.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.Il1lI.FightTargetsPayload;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TargetMarkerTest {

    @Test
    void aFightIsMarkedWhileTheServersLatestPayloadFlagsThePlayerTracked() {
        UUID tracked = new UUID(5L, 6L);
        Il11.do_(new FightTargetsPayload(3, 1, 1, tracked, 40, 0, 0, 0, new UUID[] {tracked}, new int[] {40},
                new int[] {8, 16, 24}, new byte[] {0}));
        assertTrue(Il11.do__4(3));
        // Another fight number stays unmarked, so the mark follows the payload's first argument.
        assertFalse(Il11.do__4(4));
        Il11.do_(new FightTargetsPayload(3, 1, 0, tracked, 40, 0, 0, 0, new UUID[] {tracked}, new int[] {40},
                new int[] {8, 16, 24}, new byte[] {0}));
        assertFalse(Il11.do__4(3));
    }
}
