/*
 * Tests TamperWatch's per-player tamper value, which the test name ties to boss damage. It starts
 * at 1.0, each "reach" trespass adds 1.0, and it stops at 10.0. It goes back to 1.0 when
 * SERVER_STARTED fires for a new server. Worked: two trespasses give 1 + 2 = 3. Twenty more would
 * give 23, but the value is held at 10.
 */
package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class TrespassTest {

    @Test
    void eachTrespassOfAPlayerRaisesTheBossDamageItTakesUpToTenfoldUntilANewServerStarts() {
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerPlayer player = new ServerPlayer(new ServerLevel(server, Level.OVERWORLD, new LevelData(false)),
                "trespasser", new UUID(8, 1));
        // Runs before any lifecycle event is fired here; the start and reset checks below come
        // after it.
        TamperWatch.do_();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        assertEquals(1.0F, TamperWatch.getTamperValue(player));
        TamperWatch.do__10("reach", player);
        TamperWatch.do__10("reach", player);
        // Two trespasses on top of the starting 1.0 give 3.0.
        assertEquals(3.0F, TamperWatch.getTamperValue(player));
        for (int i = 0; i < 20; i++) {
            TamperWatch.do__10("reach", player);
        }
        // 22 trespasses in all would reach 23.0, but the value stops at the 10.0 cap.
        assertEquals(10.0F, TamperWatch.getTamperValue(player));
        MinecraftServer next = new MinecraftServer(Path.of("world"));
        // A second server starting brings the same player back to 1.0, so the counts don't carry
        // from one server start to the next.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(next);
        assertEquals(1.0F, TamperWatch.getTamperValue(player));
        // Ends the second server's lifecycle, to pair with the start event fired above.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(next);
    }
}
