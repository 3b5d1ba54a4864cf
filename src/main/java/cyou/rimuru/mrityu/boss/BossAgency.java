package cyou.rimuru.mrityu.boss;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * The boss's agency: the timed event through which each boss currently acts on the world, by boss
 * UUID. The boss's brain ({@link BossBrain}) sets it when it starts an event; the level tick drops the
 * events that ended.
 */
final class BossAgency {
    private static final Map<UUID, TimedBossEvent> acting = new HashMap<>();

    private BossAgency() {
    }

    /** The event the boss acts through, or null while it does not act. */
    static TimedBossEvent actingEvent(UUID boss) {
        TimedBossEvent event = acting.get(boss);
        return event == null || event.isEnded() ? null : event;
    }

    /** Drops the ended events of the bosses in this level. */
    static void dropEnded(ServerLevel level) {
        acting.values().removeIf(event -> event.isEnded() || event.serverLevel == level && event.liveBoss() == null);
    }

    /** The boss now acts through this event. */
    static void setActing(UUID boss, TimedBossEvent event) {
        acting.put(boss, event);
    }

    /** The boss no longer acts. */
    static void stopActing(UUID boss) {
        acting.remove(boss);
    }
}
