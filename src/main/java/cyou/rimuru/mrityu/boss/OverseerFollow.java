package cyou.rimuru.mrityu.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps each boss with its overseer: the boss follows the player over it into another level,
 * two blocks above them, once that player has been away from the boss's level for a while
 * (outside the {@code SanctumDimension.KEY} dimension, alive and online, as when a stored boss is brought
 * back).
 */
final class OverseerFollow {
    /** Ticks the overseer must be away before the boss follows. */
    private static final long AWAY_TICKS = 100L;
    /** Server tick at which each boss's overseer was last seen in the boss's level. */
    private static final Map<UUID, Integer> lastSeen = new HashMap<>();

    private OverseerFollow() {
    }

    /** Forgets every boss. */
    static void reset() {
        lastSeen.clear();
    }

    /** Before the boss ticks: moves it to its overseer's level once the overseer has been away long enough. */
    static void followOverseer(II1l boss, ServerLevel level) {
        ServerPlayer overseer = overseerOf(boss, level);
        int now = level.getServer().getTickCount();
        if (overseer == null || overseer.level() == level) {
            lastSeen.put(boss.getUuid(), now);
            return;
        }
        if (!overseer.isAlive() || !(overseer.level() instanceof ServerLevel target) || target.dimension() == SanctumDimension.KEY) {
            return;
        }
        if (now - lastSeen.computeIfAbsent(boss.getUuid(), id -> now) >= AWAY_TICKS) {
            lastSeen.put(boss.getUuid(), now);
            IllI.moveToLevel(boss, target, overseer.position().add(0.0D, 2.0D, 0.0D), boss.getYRot());
        }
    }

    /** After the boss's record was written: notes whether its overseer is in its level now. */
    static void noteOverseer(II1l boss, ServerLevel level) {
        ServerPlayer overseer = overseerOf(boss, level);
        if (overseer != null && overseer.level() == level) {
            lastSeen.put(boss.getUuid(), level.getServer().getTickCount());
        }
    }

    private static ServerPlayer overseerOf(II1l boss, ServerLevel level) {
        UUID id = cyou.rimuru.mrityu.tamper.II11.do__8.do__7(boss.getUuid());
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }
}
