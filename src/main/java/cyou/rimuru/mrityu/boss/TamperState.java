package cyou.rimuru.mrityu.boss;

import java.util.UUID;

/**
 * State of the tamper boss event (TamperBossEvent): how many ticks it has left (its count, 0 when it is
 * not running), the boss that started it, whether players see it, and the one entity it targets
 * until a game time.
 */
enum TamperState {
    INSTANCE;

    private int count;
    private UUID sourceId;
    private boolean visible;
    private UUID targetId;
    private long endTick;

    int getCount() {
        return count;
    }

    UUID getSourceId() {
        return sourceId;
    }

    boolean isVisible() {
        return visible;
    }

    /** Starts the event with a count (0 ends it), for the boss that started it. */
    void setActive(int count, UUID sourceId, boolean visible) {
        this.count = Math.max(0, count);
        this.sourceId = this.count > 0 ? sourceId : null;
        this.visible = this.count > 0 && visible;
    }

    /** Runs the event one tick: the count goes down by one and the count left is returned. */
    int TAMPER_BOSS_INCREMENT_TICK() {
        if (count > 0) {
            count--;
        }
        return count;
    }

    UUID getTargetId() {
        return targetId;
    }

    long getEndTick() {
        return endTick;
    }

    void setTarget(UUID targetId, long endTick) {
        this.targetId = targetId;
        this.endTick = endTick;
    }
}
