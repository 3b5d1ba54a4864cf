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

/**
 * Checks llIl.isValidPlayer: a player is accepted only once it has joined the server, and an
 * online player whose class is an anonymous subclass of ServerPlayer is refused.
 */
class BossHitsTest {

    @Test
    void onlyTheGamesOwnPlayerOnlineAndInTheFightMayHitTheBoss() {
        MinecraftServer server = new MinecraftServer(Path.of("world"));
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new LevelData(false));
        ServerPlayer player = new ServerPlayer(level, "fighter", new UUID(6, 1));
        // Not yet joined, so the player has no connection and is missing from the player list and
        // the level.
        assertFalse(llIl.isValidPlayer(player));
        Online.join(player);
        assertTrue(llIl.isValidPlayer(player));
        // The empty anonymous body makes the runtime class a subclass, which is what sets this
        // player apart from the first.
        ServerPlayer stand = new ServerPlayer(level, "stand", new UUID(6, 2)) {
        };
        Online.join(stand);
        assertFalse(llIl.isValidPlayer(stand));
    }
}
