package cyou.rimuru.mrityu.Il1lI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HudSparksTest {
    private final GuiGraphicsExtractor gui = new GuiGraphicsExtractor(new GuiRenderState(), 854, 480);

    @AfterEach
    void clearSparks() {
        II1I1.if_();
    }

    private static void queueSlotBreak(AtomicInteger callbacks) {
        II1I1.do_(List.of(new II1I1.IIlI(10F, 400F, 30F, 30F, 3, 4)), 25F, 430F, 3, callbacks::incrementAndGet);
    }

    @Test
    void clearingDropsQueuedSparksWithoutRunningTheirCallback() {
        AtomicInteger callbacks = new AtomicInteger();
        queueSlotBreak(callbacks);
        II1I1.if_();
        II1I1.do__3(gui);
        assertEquals(0, callbacks.get());
    }
}
