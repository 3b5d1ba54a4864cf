package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StreakBufferTest {

    @Test
    void streaksAreKeptRelativeToTheOriginAndShownOnlyInTheirFrame() {
        IIl11 buffer = IIl11.do_(new Object());
        buffer.do__8();
        buffer.do__2(new Vec3(100, 64, -20));
        assertTrue(buffer.do__10(101, 70, -18, 1F, 100, 80, -20, 2F, 3F, 4F, 5F, 1));
        assertEquals(1, buffer.new_);
        assertEquals(1F, buffer.do__5[0]);
        assertEquals(6F, buffer.do__5[1]);
        assertEquals(2F, buffer.do__5[2]);
        assertEquals(16F, buffer.do__5[5]);

        IIl11.if_();
        buffer.do__11(2.5F, 0.5F);
        assertTrue(IIl11.do__13().contains(buffer));
        IIl11.if_();
        assertFalse(IIl11.do__12());
    }

    @Test
    void aFullBufferRefusesMoreStreaks() {
        IIl11 buffer = IIl11.do_(new Object());
        for (int i = 0; i < IIl11.MAX_STREAKS; i++) {
            buffer.do__10(0, 0, 0, 0F, 1, 1, 1, 0F, 0F, 0F, 0F, 0);
        }
        assertFalse(buffer.do__10(0, 0, 0, 0F, 1, 1, 1, 0F, 0F, 0F, 0F, 0));
        assertEquals(IIl11.MAX_STREAKS, buffer.new_);
    }
}
