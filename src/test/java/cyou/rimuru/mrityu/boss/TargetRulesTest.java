package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class TargetRulesTest {

    @Test
    void onlyLivingPlayersInSurvivalAreTakenAsTargets() {
        ServerLevel level = new ServerLevel(new MinecraftServer(Path.of("world")), Level.OVERWORLD, new LevelData(false));
        ServerPlayer player = new ServerPlayer(level, "target", new UUID(1, 2));
        assertTrue(I1I1.do__2(player));
        player.gameMode().setCreative(true);
        assertFalse(I1I1.do__2(player));
        player.gameMode().setCreative(false);
        player.gameMode().setSpectator(true);
        assertFalse(I1I1.do__2(player));
        player.gameMode().setSpectator(false);
        player.discard();
        assertFalse(I1I1.do__2(player));
    }
}
