package cyou.rimuru.mrityu.tamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cyou.rimuru.mrityu.boss.TamperWatch;
import cyou.rimuru.mrityu.boss.l11I;
import cyou.rimuru.mrityu.client.boss.ClientConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.platform.commons.util.ReflectionUtils;

class GuardTest {

    // The test method asks; the class that called it, from outside the mod, is JUnit's.
    @Test
    void refusesAChangeAskedFromOutsideTheModAndRecordsIt() {
        assertEquals(ReflectionUtils.class, II1l.do__4());
        int before = TamperWatch.do__13(null);
        assertTrue(l11I.do__7("move"));
        assertEquals(before + 1, TamperWatch.do__13(null));
        assertTrue(l11I.if_("stop"));
        assertEquals(before + 1, TamperWatch.do__13(null));
    }

    // A task that the mod runs (a client join task) asks; its caller is the mod.
    @Test
    void allowsAChangeAskedFromATaskTheModRuns() {
        AtomicBoolean refused = new AtomicBoolean(true);
        ClientConnection.addJoinTask(() -> refused.set(l11I.do__7("move")));
        ClientConnection.register();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, Minecraft.getInstance());
        assertFalse(refused.get());
    }
}
