package cyou.rimuru.mrityu.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Each player's main boss: the boss whose pool the player belongs to, kept with the world by the
 * boss saved data (BossSavedData) and brought up to date every server tick.
 */
final class MainBosses {
    private static final Map<UUID, UUID> mains = new HashMap<>();

    private MainBosses() {
    }

    /** Records the pool owner of every online player and forgets owners no longer known. */
    static void update(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID owner = l1ll.poolKey(player);
            if (owner != null) {
                mains.put(player.getUUID(), owner);
            }
        }
        mains.values().removeIf(owner -> !IllI.isBossPresent(server, owner));
    }

    static Map<UUID, UUID> snapshot() {
        return new HashMap<>(mains);
    }

    static void restore(Map<UUID, UUID> pairs) {
        mains.clear();
        mains.putAll(pairs);
    }
}
